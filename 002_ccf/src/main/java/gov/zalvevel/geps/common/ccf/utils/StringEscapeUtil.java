package gov.zalvevel.geps.common.ccf.utils;

public class StringEscapeUtil {

    /**
     * 替換編碼
     *
     * JavaScript與HTML標記的取代
     *< => < 預防: xss script inject
     * </ => < /預防: xss script inject
     * < page> => <page> 需將<page>還原回來
     * < /page> => </page>需將</page>還原回來
     * < code> => <code> 需將<code>還原回來
     * < /code> => </code>需將</code>還原回來
     * @param msg String
     * @return String
     */
    public static String escapeXss(String msg) {
        if (msg == null) {return null;}

        // A space after every '<' breaks tags, e.g. "<b>" becomes "< b>"; the lines below restore
        // only lowercase page and code tags.
        msg = msg.replaceAll("<", "< ");
        msg = msg.replaceAll("< page>", "<page>");
        msg = msg.replaceAll("< /page>", "</page>");
        msg = msg.replaceAll("< code>", "<code>");
        msg = msg.replaceAll("< /code>", "</code>");

        return msg;
    }

    public static String escapeXssNoHardword(String msg) {
        if (msg == null) {return null;}

        // For example "a<b>" becomes "a&lt;b&gt;".
        msg = msg.replaceAll("<", "&lt;");
        msg = msg.replaceAll(">", "&gt;");

        return msg;
    }

}
