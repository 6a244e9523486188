/*
 * Builds GET request URLs for the mobile call-center API and reads response bodies into strings.
 * Every builder chooses its base the same way: the server base when useUrlServerIIS is true, which
 * the constructor sets, and the local base otherwise. It then appends a fixed path and adds its
 * arguments as query values without escaping them. Callers must escape values themselves, as
 * LoginActivity does.
 */
package cytanex.app.javatools;

import java.io.IOException;
import java.io.Reader;

public class Tools {

    final String urlLocalIIS;
    final String urlServerIIS;

    /**
     * Every builder reads this boxed flag through auto-unboxing, so it must never be set to null.
     * True selects urlServerIIS.
     */
    Boolean useUrlServerIIS;

    public Tools() {
        urlLocalIIS = "http://192.168.16.110:12345/";
        // The system property cytanex.server overrides the default. The value must end with '/',
        // because every path is appended without a leading slash.
        urlServerIIS = System.getProperty("cytanex.server", "http://api.example/");

        useUrlServerIIS = true;
    }

    public String Login(String name, String password)
    {
        String url=urlLocalIIS;
        if (useUrlServerIIS)
            url=urlServerIIS;

        // Values go in as given: for base B, Login("ann","x1") yields B +
        // "Login/Log?user=ann&password=x1". An unescaped '&' inside a password would start a new
        // parameter.
        return url + "Login/Log?user="+name+"&password="+password;
    }

    public String SendNotificationToFT(String message, String ftid)
    {
        String url=urlLocalIIS;
        if (useUrlServerIIS)
            url=urlServerIIS;

        return url + "api/apimobile/sendnotificationtofortuneteller?message="+message+"&ftid="+ftid;
    }

    public String SetOnlineStatus(String userId, String status, String onlyInfo)
    {
        String url=urlLocalIIS;
        if (useUrlServerIIS)
            url=urlServerIIS;

        return url + "api/apimobile/setonlinestatus?id="+userId+"&status="+status+"&onlyinfo="+onlyInfo;
    }

    public String RegisterGoogleConsultant(String deviceName, String registrationId, int consultantId, int mobile)
    {
        String url=urlLocalIIS;
        if (useUrlServerIIS)
            url=urlServerIIS;


        // Int ids are appended in decimal, so consultantId 42 and mobile 0 give
        // "...&consultantId=42&mobile=0".
        return url + "api/apimobile/RegisterGCMAccount?deviceName="+deviceName+"&registrationId="+registrationId+"&consultantId="+consultantId+"&mobile="+mobile;
    }

    public String GetConsultants(int userId)
    {
        String url=urlLocalIIS;
        if (useUrlServerIIS)
            url=urlServerIIS;

        return url + "api/apimobile/getconsultants?id="+userId;
    }

    public String GetNextQuestion(String userID) {
        String url = urlLocalIIS;
        if (useUrlServerIIS)
            url = urlServerIIS;

        return url + "api/apimobile/getnextquestionforconsultant?id=" + userID;
    }

    public String GetQuestion(String guid) {
        String url = urlLocalIIS;
        if (useUrlServerIIS)
            url = urlServerIIS;

        return url + "api/apimobile/getquestion?guid=" + guid;
    }

    public String  AnswerQuestion(String body,String guid,String la,String msisdn,String op) {

        String url = urlLocalIIS;
        if (useUrlServerIIS) {
            url = urlServerIIS;
        }

        return url+"api/apimobile/answerquestion?body="+body+"&guid="+guid+"&la="+la+"&msisdn="+msisdn+"&op="+op;
    }

    public String GetUnhandledMessages(int serviceId) {
        String url = urlLocalIIS;
        if (useUrlServerIIS) {
            url = urlServerIIS;
        }
        return url+"api/apimobile/getservicechatraport?id="+serviceId;
    }

    public String GetServices(int userId)
    {
     String url = urlLocalIIS;
     if (useUrlServerIIS)
         url=urlServerIIS;
        return url+"api/apimobile/getservices?id="+userId;
    }

    /**
     * Reads one char at a time until read() returns -1, so the whole body is held in memory. An
     * empty stream yields "", and the reader is left open for the caller.
     */
    public String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }

}
