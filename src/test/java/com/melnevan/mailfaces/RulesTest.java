/*
 * Checks rule parsing and matching directly: FaceSelection SELECT statements against a message
 * that carries only a From header, and FaceGroup membership of the friends group. It relies on the
 * program started by JobsTest.start, which has already read the option file with its GROUP line.
 */
package com.melnevan.mailfaces;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The selection and group rules that face choice rests on. */
public class RulesTest {
    @BeforeAll
    static void start() throws Exception {
        // The shared start is idempotent, so running this class alone or after JobsTest starts the
        // program only once.
        JobsTest.start();
    }

    /**
     * The message carries nothing but the From header, so only from and group rules can decide the
     * outcome.
     */
    static Mailmsg from(String address) {
        Mailmsg m = new Mailmsg(1);
        m.putHeader("from", address);
        return m;
    }

    static boolean selects(String statement, String address) {
        FaceSelection s = FaceSelection.getFaceSelection(FaceSelection.SELECT, statement);
        // An invalid statement fails here with its text, rather than passing as a false "no
        // match".
        assertTrue(s.isValid(), statement);
        return s.selectImage(from(address));
    }

    @Test
    void regexpSubstringAndNotRules() {
        assertTrue(selects("from \"re(bob@.*)\" \"PICONDB\" sms", "bob@mail.example.com"));
        assertFalse(selects("from \"re(bob@.*)\" \"PICONDB\"", "carol@unknown.example.net"));
        // The plain word Carol, with no re(), matches inside the full From header. The not rule
        // turns a failed match into a selection.
        assertTrue(selects("from Carol \"file:example/q_mark.gif\"", "Carol <carol@unknown.example.net>"));
        assertTrue(selects("not from bob \"file:example/q_mark.gif\"", "carol@unknown.example.net"));
    }

    @Test
    void groupMembersMatchWhateverTheCase() {
        // An uppercase address still matches a member. The last check expects bob to be in
        // friends, so a group rule selects him.
        assertTrue(FaceGroup.getRef().resolve("friends", from("Alice <ALICE@example.org>")));
        assertFalse(FaceGroup.getRef().resolve("friends", from("carol@unknown.example.net")));
        assertTrue(selects("group friends \"file:example/q_mark.gif\"", "bob@mail.example.com"));
    }
}
