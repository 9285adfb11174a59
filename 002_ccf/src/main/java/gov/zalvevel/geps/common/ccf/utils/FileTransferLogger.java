/*
 * Routes log messages through log4j loggers that are configured once, from an XML file under the
 * FT_HOME directory. A static initializer loads that configuration when the class first loads,
 * before any logging method can run. Each level method resolves its logger through getLogger,
 * which keeps names under the package prefix and nests all other names under a default logger. The
 * Throwable overloads fold the exception message into the text.
 */
package gov.zalvevel.geps.common.ccf.utils;

import java.io.File;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

//********************************************
/**
 *
 *記錄訊息至Log工具
 *
 *
 *
 *
 */
//********************************************
public class FileTransferLogger {

   	
   	public static final String FT_HOME = System.getProperty("FT_HOME");
   	
   	/**
   	 * Resolves to FT_HOME/config/filetransfer_log4j.xml; if the FT_HOME property is unset, string
   	 * concatenation makes the path begin with the text null.
   	 */
   	public static final String LOG_PROPERTIES_FILE_LOCATION = FT_HOME+File.separator+"config"+File.separator +  "filetransfer_log4j.xml";
	

	public static final String PREFIX_LOGGER_NAME = "gov.zalvevel.geps.common.ccf";
	
	public static final String DEFAULT_LOGGER_NAME = "gov.zalvevel.geps.common.ccf.default";
	

	// 使用 static initializer 去記錄 Logger

	static{
				
    	 // Any exception from configuring is caught and printed, so the class still loads and
    	 // later calls log with whatever log4j setup is already in place.
    	 try{
         	DOMConfigurator.configure(LOG_PROPERTIES_FILE_LOCATION);  
         }catch(Exception e){
         	System.out.println("Exceptions at FileTransferLogger:"+e.toString());
         	e.printStackTrace();
         }
        
	}
	
	public static void init_Logger(){
		
		
		
	}
    


    

	//取得 Logger

	public static  Logger getLogger(String LoggerName) {

		Logger myLogger = null;
		
		// For example, Foo becomes gov.zalvevel.geps.common.ccf.default.Foo, while a name already
		// under the prefix is used unchanged; a null name throws NullPointerException here.
		if (LoggerName.startsWith(PREFIX_LOGGER_NAME)) {
		
		   myLogger = Logger.getLogger( LoggerName);
		   
		} else {

		   myLogger = Logger.getLogger( DEFAULT_LOGGER_NAME + "." + LoggerName );
		   
		}
		

		return myLogger;

	}



	public static void fatal(String Message, String LoggerName) {
	
		Logger myLogger = getLogger(LoggerName);

		myLogger.fatal(Message);

	}
	
	public static void fatal(String Message, Throwable objThrowable, String LoggerName) {

			// Only the throwable's message is appended after a colon, so a null message appears as
			// the text null and the stack trace is not handed to log4j.
			fatal(Message + ": " + objThrowable.getMessage(), LoggerName);

	}	
	
	public static void error(String Message, String LoggerName) {
	
		getLogger(LoggerName).error(Message);

	}

	public static void error(String Message, Throwable objThrowable, String LoggerName) {

			error(Message + ": " + objThrowable.getMessage(), LoggerName);

	}
	
	public static void info(String Message, String LoggerName) {
		getLogger(LoggerName).info(Message);
	}

	public static void info(String Message, Throwable objThrowable, String LoggerName){
			
		info(Message + ": " + objThrowable.getMessage(), LoggerName);

	}
	
	
	public static void warn(String Message, String LoggerName) {
		getLogger(LoggerName).warn(Message);
	}

	public static void warn(String Message, Throwable objThrowable, String LoggerName){
		
		warn(Message + ": " + objThrowable.getMessage(), LoggerName);

	}
	
	public static void debug(String Message, String LoggerName) {

		getLogger(LoggerName).debug(Message);

	}

	public static void debug(String Message, Throwable objThrowable, String LoggerName){

		debug(Message + ": " + objThrowable.getMessage(), LoggerName);

	}	



	

	 /**
     *  顯示目前時間，日期格式為:yyyy/MM/dd HH:mm:ss.nnn
     */
	public static String now() {

        Calendar rightNow = Calendar.getInstance();

        // Fields are joined as plain numbers without zero padding, so minute 9 prints as 9; the
        // month gets one added because Calendar months start at zero.
        String nowString=rightNow.get(Calendar.YEAR)+"/"+
                         (rightNow.get(Calendar.MONTH)+1)+ "/"+
                         rightNow.get(Calendar.DAY_OF_MONTH)+" "+
                         rightNow.get(Calendar.HOUR_OF_DAY)+":"+
                         rightNow.get(Calendar.MINUTE)+":"+
                         rightNow.get(Calendar.SECOND)+"."+
                         rightNow.get(Calendar.MILLISECOND);
        return nowString;

    }


  
}
