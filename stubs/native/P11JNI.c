/*
 * STAND-IN for the card vendor's native P11JNI.dll, which can't be had. Module2.initialize()
 * loads it with System.load from Installer.USER_HOME_DLL (user.home/gepsdll); the build compiles
 * this file there with gcc (target/home/gepsdll/P11JNI.dll, for the user.home that the tests and
 * the README's runs give). It only has to load: the Java stand-in tw.com.norvato.Token answers
 * the driver's calls.
 */
int JNI_OnLoad(void *vm, void *reserved)
{
    (void) vm;
    (void) reserved;
    return 0x00010008; /* JNI_VERSION_1_8 */
}
