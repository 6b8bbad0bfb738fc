/*
 * Stand-in for the mail server and the picon search server that MailFaces talks to. It starts
 * GreenMail on localhost (SMTP 3025, POP3 3110, IMAP 3143) with the user of example/example.opt,
 * puts a few messages from different senders in its inbox, and starts PiconSearch on port 8800.
 * Run: java -cp <classpath> standin.LocalServers [piconDirectory]
 */
package standin;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

public class LocalServers {
    public static final String USER = "faces", PASSWORD = "faces", ADDRESS = "faces@localhost";

    public static GreenMail startMail() {
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP_POP3_IMAP);
        mail.start();
        mail.setUser(ADDRESS, USER, PASSWORD);
        return mail;
    }

    public static void main(String[] args) throws Exception {
        GreenMail mail = startMail();
        String[] senders = { "Alice <alice@example.org>", "bob@mail.example.com",
                             "carol@unknown.example.net", "alice@example.org" };
        for (int i = 0; i < senders.length; i++) {
            GreenMailUtil.sendTextEmail(ADDRESS, senders[i], "Hello " + (i + 1),
                                        "Message " + (i + 1) + " from " + senders[i], mail.getSmtp().getServerSetup());
        }
        PiconSearch.start(8800, args.length > 0 ? args[0] : "example/picons");
        System.out.println("Mail server (SMTP 3025, POP3 3110, IMAP 3143) and picon search (8800) running on localhost");
    }
}
