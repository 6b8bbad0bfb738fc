/*
 * Drives one running MailFaces program end to end against a local GreenMail server and a local
 * picon search server. It uses the program's menus, dialogs and buttons as a user would, always on
 * the AWT event thread, and checks the results on the face board, in the cache, in log files and
 * in mail sent back to GreenMail. The tests share static state and one program instance, and
 * @Order makes each test build on what earlier ones left. For example, test 6 expects the three
 * start messages, test 14 ends the program, and RulesTest reuses start. Most checks poll with
 * waitFor, because the program does its work on other threads.
 */
package com.melnevan.mailfaces;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import java.awt.*;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.LocalServers;
import standin.PiconSearch;

/** One test a job, run through MailFaces.main on GreenMail and the picon search stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class JobsTest {
    /**
     * Working directory for the generated option files, the cache and the log files the tests read
     * back.
     */
    static final Path DIR = Path.of("target/jobs");
    static GreenMail mail;

    /**
     * Synchronized, and returns at once once mail is set, so JobsTest and RulesTest can both call
     * it and only one program and one set of servers ever start.
     */
    static synchronized void start() throws Exception {
        if (mail != null) return;
        // These match the test ports GreenMail's ServerSetupTest listens on: SMTP 3025, POP3 3110
        // and IMAP 3143.
        System.setProperty("mail.pop3.port", "3110");
        System.setProperty("mail.imap.port", "3143");
        System.setProperty("mail.smtp.port", "3025");
        // the program's default mail session, made before GreenMail would make its own
        javax.mail.Session.getDefaultInstance(System.getProperties());
        mail = LocalServers.startMail();
        // Port 4800 is the one the PIconDB, Select and HelpURL options below point at.
        PiconSearch.start(4800, "example/picons");
        // These three preloaded senders are the baseline count that start, test 6 and test 13 wait
        // for.
        send("Alice <alice@example.org>", "Hello from Alice");
        send("bob@mail.example.com", "Hello from Bob");
        send("carol@unknown.example.net", "Hello from Carol");
        Files.createDirectories(DIR.resolve("cache"));
        // an index entry used 100 days ago, which Cache Expire must drop
        long old = System.currentTimeMillis() - 100L * 24 * 3600 * 1000;
        Files.writeString(DIR.resolve("cache/old.gif"), "GIF89a");
        // The Index line names old.gif as a file: URL, and both timestamps lie 100 days back. That
        // is 8,640,000,000 ms, beyond the int range, hence the 100L. With CacheExpire 30 this
        // entry is due to expire in test 5.
        Files.writeString(DIR.resolve("cache/Index"), "http://localhost:4800/old.gif old old.example.org "
            + "file:" + DIR.resolve("cache/old.gif").toAbsolutePath() + " " + old + " " + old + " null\n");
        // The POP3 server comes first with a fixed password. The IMAP server's password is left to
        // a login prompt, which test 6 answers by choosing the second Servers item.
        Files.writeString(DIR.resolve("servers.opt"), "MailServer POP3 localhost faces faces\n"
            + "MailServer IMAP localhost faces \"*PROMPT*\"\n");
        // Select rules map carol to q_mark.gif, grace to a picon URL on the local server, heidi to
        // an smscopy rule and bob to PICONDB with sms. Tests 4 and 9 rely on these rules. The
        // blank line and the indented DelayTimeLong must survive a save in test 7.
        Files.writeString(DIR.resolve("test.opt"), "Version 2.1.5\nINCLUDE \"target/jobs/servers.opt\"\n"
            + "PIconDB \"http://localhost:4800/piconsearch\" \"users+domains\"\nPIconDBDomainOnly false\n"
            + "NoMailURL \"file:example/nomail.gif\"\nDefaultImageURL \"file:example/q_mark.gif\"\n"
            + "DefaultAudioURL \"file:example/newmail.wav\"\nAudioSupport true\nSendMailHost localhost\n"
            + "SMS false\nSmsEmail \"sms@localhost\"\nCacheDirectory \"target/jobs/cache\"\nCacheExpire 30\n"
            + "DelayTime 120\n\n  DelayTimeLong 600\nStatusMsg true\nGROUP friends \"example/friends.csv\"\n"
            + "BuildImageURL \"file:example/q_mark.gif\"\nSelect from \"re(carol@.*)\" \"file:example/q_mark.gif\"\n"
            + "Select from \"re(grace@.*)\" \"http://localhost:4800/picons/users/org/example/alice/face.gif\"\n"
            + "Select from \"re(heidi@.*)\" \"file:example/q_mark.gif\" \"smscopy(copy@localhost)\"\n"
            + "Select from \"re(bob@.*)\" \"PICONDB\" sms\nLogFile \"target/jobs/faces.log\"\n"
            // the last line has no end of line
            + "Debug true\nDebugFile \"target/jobs/debug.log\"\nHelpURL \"http://localhost:4800/help\"");
        // main runs on its own thread so this thread can keep driving the program. The daemon flag
        // keeps it from holding the JVM open after the tests.
        Thread t = new Thread(() -> MailFaces.main(new String[] { DIR.resolve("test.opt").toString() }));
        t.setDaemon(true);
        t.start();
        // Startup counts as done only once the singleton exists, a mailbox is open and all three
        // preloaded messages are on the board.
        waitFor(() -> MailFaces._MailFaces != null && MailFaces._MailFaces.getMailboxRef() != null
            && senders().size() == 3);
    }

    static void send(String from, String subject) {
        GreenMailUtil.sendTextEmail(LocalServers.ADDRESS, from, subject, "Text of " + subject,
                                    mail.getSmtp().getServerSetup());
    }

    static Mailmsg shown(String from) {
        for (Mailmsg m : MailFaces._MailFaces.getFaceBoardRef().getAllMailmsgs())
            if (m != null && m.getHeader("from").equals(from)) return m;
        return null;
    }

    /**
     * Uses IMAP so a message can be removed while the program reads the same inbox. close(true)
     * expunges the messages flagged DELETED, so the next check no longer sees them.
     */
    static void deleteOnServer(String subject) throws Exception {
        Store store = mail.getImap().createStore();
        store.connect(LocalServers.USER, LocalServers.PASSWORD);
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_WRITE);
        for (Message m : inbox.getMessages())
            if (m.getSubject().equals(subject)) m.setFlag(Flags.Flag.DELETED, true);
        inbox.close(true);
        store.close();
    }

    /**
     * Returns an empty list while the board is still missing, so start's waitFor can poll before
     * the window exists. Null slots on the board are skipped.
     */
    static List<String> senders() {
        List<String> list = new ArrayList<>();
        FaceBoard board = MailFaces._MailFaces.getFaceBoardRef();
        if (board == null) return list;
        for (Mailmsg m : board.getAllMailmsgs()) if (m != null) list.add(m.getHeader("from"));
        return list;
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls up to 300 times at 100 ms, about 30 s. The assert then checks once more, so a
        // condition met during the last sleep still passes.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean(), "condition not reached in 30 s");
    }

    static String read(String file) throws Exception {
        Path p = DIR.resolve(file);
        // A file not written yet reads as empty, so log checks stay false until the program
        // creates it.
        return Files.exists(p) ? Files.readString(p) : "";
    }

    static boolean logged(String file, String text) {
        try {
            // Any read error counts as "not yet" so waitFor keeps polling instead of failing on a
            // file being written.
            return read(file).contains(text);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Searches depth first through every menu of the bar and returns the first item whose label
     * matches exactly, or null.
     */
    static MenuItem item(MenuBar bar, String label) {
        for (int i = 0; i < bar.getMenuCount(); i++) {
            MenuItem found = item(bar.getMenu(i), label);
            if (found != null) return found;
        }
        return null;
    }

    static MenuItem item(Menu menu, String label) {
        for (int i = 0; i < menu.getItemCount(); i++) {
            MenuItem mi = menu.getItem(i);
            if (mi.getLabel().equals(label)) return mi;
            // A Menu is itself a MenuItem, so a submenu can be returned by its own label, as
            // "Servers" is in test 6, as well as searched into.
            if (mi instanceof Menu) {
                MenuItem found = item((Menu) mi, label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Chooses a menu item of the main window as a user does, on the event thread. */
    static void menu(String label) throws Exception {
        menu(item(MailFaces._MailFaces.getFaceFrameRef().getMenuBar(), label), label);
    }

    static void menu(MenuItem mi, String label) throws Exception {
        // A missing item fails here with its label as the message, rather than later as a
        // NullPointerException.
        assertNotNull(mi, label);
        EventQueue.invokeLater(() -> {
            if (mi instanceof CheckboxMenuItem) {
                CheckboxMenuItem cb = (CheckboxMenuItem) mi;
                // setState fires no ItemEvent, so the listeners are called by hand with SELECTED
                // or DESELECTED to match the new state.
                cb.setState(!cb.getState());
                for (ItemListener l : cb.getItemListeners())
                    l.itemStateChanged(new ItemEvent(cb, ItemEvent.ITEM_STATE_CHANGED, label,
                        cb.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
            } else {
                for (ActionListener l : mi.getActionListeners())
                    l.actionPerformed(new ActionEvent(mi, ActionEvent.ACTION_PERFORMED, label));
            }
        });
        // The event queue runs in order, so this empty task returns only after the listeners above
        // have run. That lets callers such as test 8 assert on the effect at once; work the
        // listeners hand to other threads still needs waitFor.
        EventQueue.invokeAndWait(() -> { });
    }

    static Window window(Predicate<Window> match) throws Exception {
        // A one-element array lets the lambda pass out its result. When several visible windows
        // match, the last in Window.getWindows order is kept.
        Window[] found = new Window[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) if (w.isVisible() && match.test(w)) found[0] = w;
            return found[0] != null;
        });
        // Never null: waitFor has already asserted a match was found.
        return found[0];
    }

    static Window frame(String title) throws Exception {
        return window(w -> w instanceof Frame && title.equals(((Frame) w).getTitle()));
    }

    /**
     * Collects every descendant of the given type in component order, depth first. A nested
     * container that matches is both added and searched.
     */
    static <T extends Component> List<T> parts(Container c, Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) list.add(type.cast(k));
            if (k instanceof Container) list.addAll(parts((Container) k, type));
        }
        return list;
    }

    /** The dialog the program shows last, once visible. */
    static Prompter prompter() throws Exception {
        return (Prompter) window(w -> w instanceof Prompter);
    }

    static void click(Container window, String label) throws Exception {
        // Labels are trimmed before comparison, and every matching button is clicked. When none
        // matches, nothing happens, and a following press times out after 30 s.
        for (Button b : parts(window, Button.class))
            if (b.getLabel().trim().equals(label))
                EventQueue.invokeLater(() -> {
                    for (ActionListener l : b.getActionListeners())
                        l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
                });
        EventQueue.invokeAndWait(() -> { });
    }

    static void press(Container dialog, String label) throws Exception {
        click(dialog, label);
        // Waiting until the dialog is hidden keeps the next prompter() call from finding this same
        // dialog again, since window only accepts visible windows.
        waitFor(() -> !dialog.isVisible());
    }

    @Test @Order(1)
    void startReadsIncludedOptionsAndShowsUsage() throws Exception {
        start();
        // The title shows the address of the first mail server.
        assertEquals("faces@localhost", MailFaces._MailFaces.getFaceFrameRef().getTitle());
        assertEquals(2, FaceServer.getCount(), "servers come from the INCLUDE file");
        assertTrue(read("faces.log").contains("Start MailFaces Version 2.1.5"));
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // A second JVM with the same class path runs main with "-d ?". redirectErrorStream merges
        // stderr, so usage printed on either stream is read. readAllBytes returns once that
        // process closes its output.
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
            MailFaces.class.getName(), "-d", "?").redirectErrorStream(true).start();
        assertTrue(new String(p.getInputStream().readAllBytes()).contains("Options:  -d   your.opt"));
    }

    @Test @Order(2)
    void checkMailShowsNewAndDropsRemoved() throws Exception {
        send("dave@example.org", "New from Dave");
        menu("Check for new Mail");
        waitFor(() -> senders().contains("dave@example.org"));
        deleteOnServer("New from Dave");
        menu("Check for new Mail");
        waitFor(() -> !senders().contains("dave@example.org"));
        // dave's built icon comes back on the strip with his next mail
        send("dave@example.org", "Again from Dave");
        menu("Check for new Mail");
        // Waits for the face too, because the message can be on the board before its face is
        // built.
        waitFor(() -> shown("dave@example.org") != null && shown("dave@example.org").getFace() != null);
        assertNotNull(shown("dave@example.org").getFace().getButton().getParent());
        deleteOnServer("Again from Dave");
        menu("Check for new Mail");
        waitFor(() -> !senders().contains("dave@example.org"));
    }

    @Test @Order(3)
    void faceClickShowsThatSendersMail() throws Exception {
        StringBuilder shown = new StringBuilder();
        for (FaceButton button : parts(MailFaces._MailFaces.getFaceBoardRef(), FaceButton.class)) {
            if (!button.isShowing()) continue;
            EventQueue.invokeLater(() -> button.postEvent(new Event(button, Event.ACTION_EVENT, null)));
            Window list = frame("List of Selected Mail");
            for (MailList.MailListEntry entry : parts(list, MailList.MailListEntry.class))
                shown.append(entry.getContent().getHeader("from")).append(';');
            click(list, "Show Checked Mail");
            Window text = frame("Display Mail Message");
            shown.append(parts(text, TextArea.class).get(0).getText()).append(';');
            text.dispose();
            list.dispose();
        }
        assertTrue(shown.toString().contains("Text of Hello from Carol"), shown.toString());
        assertTrue(shown.toString().contains("carol@unknown.example.net;"), shown.toString());
        assertTrue(shown.toString().contains("bob@mail.example.com;"), shown.toString());
    }

    @Test @Order(4)
    void iconsComeFromRulesAndPiconSearchIntoCache() throws Exception {
        FaceCache cache = MailFaces._MailFaces.getCacheRef();
        // Alice has no Select rule, so her entry must come from the picon search and land in the
        // cache.
        waitFor(() -> cache.getUser("alice", "example.org") != null);
        for (Mailmsg m : MailFaces._MailFaces.getFaceBoardRef().getAllMailmsgs())
            if (m.getHeader("from").contains("carol")) assertEquals("file:example/q_mark.gif", m.getImageURL());
        menu("Verify Icon Selection");
        Prompter check = prompter();
        List<TextField> fields = parts(check, TextField.class);
        // Field 1 takes the user and field 2 the host. Frank has no Select rule, and the check
        // shows up as a "Mail from" line in faces.log.
        fields.get(1).setText("frank");
        fields.get(2).setText("example.org");
        press(check, "OK");
        waitFor(() -> logged("faces.log", "Mail from: frank@example.org"));
        // a Select rule's picon is shown from its cached copy
        menu("Verify Icon Selection");
        check = prompter();
        fields = parts(check, TextField.class);
        fields.get(1).setText("grace");
        fields.get(2).setText("example.org");
        press(check, "OK");
        waitFor(() -> shown("grace@example.org") != null);
        // Grace's rule names an http picon, but the message must point at a file: URL, that is, at
        // the cached copy.
        assertTrue(shown("grace@example.org").getImageURL().startsWith("file:"));
        // a raw HTTP response is cached without its header
        Path raw = DIR.resolve("raw.gif");
        Files.writeString(raw, "HTTP/1.0 200 OK\r\nContent-Type: image/gif\r\n\r\nGIF89a body");
        String cached = cache.cacheImage("file:" + raw.toAbsolutePath(), "raw", "example.org");
        // cacheImage returns a file: URL, and substring(5) drops the five characters of "file:" to
        // get the path. The stored file must hold only the body after the blank line.
        assertEquals("GIF89a body", Files.readString(Path.of(cached.substring(5))));
    }

    @Test @Order(5)
    void cacheMenuExpiresListsVerifiesAndClears() throws Exception {
        FaceCache cache = MailFaces._MailFaces.getCacheRef();
        // Expire runs first, while the 100-day entry written by start is still in the index.
        menu("Cache Expire");
        waitFor(() -> !Files.exists(DIR.resolve("cache/old.gif")));
        menu("Cache List");
        waitFor(() -> logged("debug.log", "Index has " + cache.getCount() + " entries"));
        menu("Cache Verify");
        // Expects the debug line written from the first AWT event thread, which shows that Verify
        // ran on the event thread.
        waitFor(() -> logged("debug.log", "AWT-EventQueue-0: Verified "));
        menu("Cache Clear");
        waitFor(() -> cache.getCount() == 0);
    }

    @Test @Order(6)
    void serverItemSwitchesToImapWithPromptedPassword() throws Exception {
        Menu servers = (Menu) item(MailFaces._MailFaces.getFaceFrameRef().getMenuBar(), "Servers");
        // Item 1 is the second server, the IMAP one from servers.opt. The label here only names
        // the item in a failure message.
        menu(servers.getItem(1), "faces@localhost");
        Prompter login = prompter();
        assertTrue(login instanceof PromptLogin);
        // Field 2 of the login prompt takes the password, which servers.opt left as *PROMPT*.
        parts(login, TextField.class).get(2).setText("faces");
        press(login, "OK");
        // The board is rebuilt from the IMAP inbox, which after test 2 again holds only the three
        // start messages.
        waitFor(() -> String.valueOf(MailFaces._MailFaces.getMailboxRef()).contains("IMAP") && senders().size() == 3);
    }

    @Test @Order(7)
    void editOptionsSavesAndRefreshFollows() throws Exception {
        menu("Edit Options");
        Window editor = window(w -> w instanceof javax.swing.JFrame);
        // The Swing editor's text pane and its Save item are touched inside invokeAndWait, on the
        // event thread, and the save has begun before this call returns.
        EventQueue.invokeAndWait(() -> {
            javax.swing.JTextPane pane = (javax.swing.JTextPane) parts(editor, javax.swing.JTextPane.class).get(0);
            pane.setText(pane.getText().replace("StatusMsg true", "StatusMsg false"));
            for (javax.swing.JMenu m : parts(editor, javax.swing.JMenu.class))
                for (int i = 0; i < m.getItemCount(); i++)
                    if (m.getItem(i) != null && "Save".equals(m.getItem(i).getText())) m.getItem(i).doClick();
        });
        waitFor(() -> logged("test.opt", "StatusMsg false"));
        assertTrue(read("test.opt").contains("DelayTime 120\n\n  DelayTimeLong 600\n"), "lines kept as written");
        editor.dispose();
        menu("Refresh Options");
        // Refresh Options must reread the saved file, so FaceOptions then returns the new value as
        // the string "false".
        waitFor(() -> "false".equals(FaceOptions.getRef().get("StatusMsg")));
    }

    @Test @Order(8)
    void audioPlaysOnNewMailAndDelayToggles() throws Exception {
        assertTrue(MailFaces._MailFaces.getFlagAudio());
        menu("Delay 10 Minutes");
        // Each delay item sets seconds: 600 matches DelayTimeLong and 120 matches DelayTime. menu
        // returns only after the listeners ran, so the value can be checked at once.
        assertEquals(600, MailFaces._MailFaces.getDelay());
        menu("Delay 2 Minutes");
        assertEquals(120, MailFaces._MailFaces.getDelay());
        send("erin@example.org", "Audio check");
        menu("Check for new Mail");
        // New mail plays DefaultAudioURL, and the debug log records the URL.
        waitFor(() -> logged("debug.log", "Playing file:example/newmail.wav"));
        String wav = Path.of("example/newmail.wav").toAbsolutePath().toString();
        MailFaces._MailFaces.getFaceAudioRef().queuePut("file://" + wav);
        waitFor(() -> logged("debug.log", " filename=" + wav));
        menu("Audio");
        assertFalse(MailFaces._MailFaces.getFlagAudio());
    }

    @Test @Order(9)
    void smsNoticeArrivesByMail() throws Exception {
        // with SMS off, an smscopy rule sends no copy
        send("heidi@example.org", "Copy me");
        // SMS is still off here, so heidi's smscopy rule must leave her message without a copy
        // address.
        menu("Check for new Mail");
        waitFor(() -> shown("heidi@example.org") != null);
        assertNull(shown("heidi@example.org").getCopyAddress());
        menu("SMS");
        assertTrue(MailFaces._MailFaces.getFaceSMSRef().getSMSActive());
        send("bob@mail.example.com", "Call me");
        // a subject that leaves no room for the text
        String longSubject = "Call me about " + "x".repeat(160);
        send("bob@mail.example.com", longSubject);
        menu("Check for new Mail");
        // Both notices must reach GreenMail addressed to the SmsEmail option, sms@localhost, one
        // for each of bob's two new messages.
        waitFor(() -> sms("Call me") && sms(longSubject));
    }

    /**
     * Looks only at the first recipient. An error while reading a message counts as no match for
     * this poll, and the next poll tries again.
     */
    static boolean sms(String subject) {
        for (MimeMessage m : mail.getReceivedMessages())
            try { if (m.getAllRecipients()[0].toString().equals("sms@localhost") && m.getSubject().equals(subject)) return true; }
            catch (Exception e) { return false; }
        return false;
    }

    @Test @Order(10)
    void debugToggleAndDebugInfo() throws Exception {
        menu("DebugInfo");
        waitFor(() -> logged("debug.log", "Memory: Total="));
        menu("Debug");
        // Debug starts on from the options, so the first toggle turns it off and the second turns
        // it back on. Both are checked right after menu returns.
        assertFalse(com.melnevan.util.Debug.isDebugOn());
        menu("Debug");
        assertTrue(com.melnevan.util.Debug.isDebugOn());
    }

    @Test @Order(11)
    void listMailStatusAndGroups() throws Exception {
        menu("ListMail");
        frame("List of all Mail").dispose();
        // the list window also opens with no mail
        EventQueue.invokeAndWait(() -> new MailList(new Mailmsg[0]));
        frame("List of all Mail").dispose();
        boolean status = FaceStatusLabel.getStatusFlag();
        menu("Status Message");
        assertEquals(!status, FaceStatusLabel.getStatusFlag());
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream shown = new java.io.ByteArrayOutputStream();
        // Groups prints to System.out, so output is captured for a while. The finally puts the
        // real stream back even when menu fails.
        System.setOut(new java.io.PrintStream(shown, true));
        try {
            menu("Groups");
        } finally {
            System.setOut(out);
        }
        assertTrue(shown.toString().contains("Group: friends"));
        assertTrue(shown.toString().contains("alice@example.org"));
    }

    @Test @Order(12)
    void helpShowsUrlAndAboutTheVersion() throws Exception {
        menu("Help");
        Prompter help = prompter();
        // Field 0 of the help dialog must show the HelpURL option.
        assertEquals("http://localhost:4800/help", parts(help, TextField.class).get(0).getText());
        press(help, "OK");
        menu("About");
        Prompter about = prompter();
        assertFalse(about.isModal());
        press(about, "OK");
    }

    @Test @Order(13)
    void resetClearsAndRereadsTheBoard() throws Exception {
        int before = senders().size();
        menu("Reset");
        // Reset must empty the board and read the mailbox again, ending with as many messages as
        // before.
        waitFor(() -> senders().size() == before);
    }

    @Test @Order(14)
    void exitEndsTheProgram() throws Exception {
        int[] code = { -1 };
        // checkPermission allows everything, so only exit is caught. checkExit records the status
        // and throws, so System.exit does not end the test JVM. The finally removes the manager
        // again.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(java.security.Permission p) { }
            public void checkExit(int status) {
                code[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            menu("Exit");
            waitFor(() -> code[0] == 0);
        } finally {
            System.setSecurityManager(null);
        }
        // faces.log must end with the shutdown line written on the way to exit.
        assertTrue(read("faces.log").contains("MailFaces is done!"));
    }
}
