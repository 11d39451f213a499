/*
 * Checks UserDB in this JVM against user files written into a copied root and loaded through
 * configure, with no server started. The users are a base user whose prefix, privileges and
 * preferences joe inherits, an admin and a client for logging in as another user, and a guest for
 * the default user. All tests share one root, so a test that changes options or files puts them
 * back.
 */
package ch.tormelia.appserver;

import static org.junit.jupiter.api.Assertions.*;

import ch.tormelia.geoshop.server.IServerUser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Users (the FTP test logs one in through the server). */
class UserDBTest {

    static TestServer s;

    @BeforeAll
    static void setUp() throws Exception {
        s = new TestServer();
        s.write("user/users/admin.usr", "USER { name \"admin\" password \"adminpw\" privileges VECTOR { \"admin\" } }");
        s.write("user/users/clerk.usr", "USER { name \"clerk\" password \"clerkpw\" privileges VECTOR { \"client\" } }");
        s.write("user/users/base.usr", "USER { name \"base\" prefix \"B\" privileges VECTOR { \"wms\" }"
            + " preferences HASHTABLE { \"lang\" \"de\" \"unit\" \"m\" } }");
        // joe names base as his base, which supplies prefix B, the wms privilege and unit m, while
        // joe's own lang fr wins over base's de.
        s.write("user/users/joe.usr", "USER { name \"joe\" password \"pw\" base \"base\""
            + " privileges VECTOR { \"download\" } preferences HASHTABLE { \"lang\" \"fr\" } }");
        s.write("user/users/guest.usr", "USER { name \"guest\" password \"guestpw\" }");
        s.configure();
    }

    @AfterAll
    static void tearDown() throws Exception {
        s.close();
    }

    @Test
    void usersLogInWithTheirPasswordAndBaseUser() {
        IServerUser u = UserDB.getUser("joe", "pw");
        assertEquals("joe", u.getName());
        assertEquals("B", u.getPrefix());
        assertTrue(u.canDownload() && u.hasPrivilege("wms"));
        assertEquals("fr", u.getPreferences().get("lang"));
        assertEquals("m", u.getPreferences().get("unit"));
        assertNull(UserDB.getUser("joe", "wrong"));
        assertNull(UserDB.getUser("nobody", "pw"));
    }

    @Test
    void anAdminLogsInAsAnotherUser() {
        // The name admin:joe with the admin's password logs in as joe; the same name with joe's
        // password, or a client user in front, gives null.
        assertEquals("joe", UserDB.getUser("admin:joe", "adminpw").getName());
        assertNull(UserDB.getUser("admin:joe", "pw"));
        assertNull(UserDB.getUser("clerk:joe", "clerkpw"));
    }

    @Test
    void anUnknownUserGetsTheDefaultUser() {
        // configure rewrites and reloads the options, so DEFAULT_USER applies at once; the finally
        // block removes it and reloads, so the other tests see no default user.
        s.option("DEFAULT_USER", "guest").configure();
        try {
            assertEquals("guest", UserDB.getUser("nobody", "pw").getName());
        } finally {
            s.section("AppServer").remove("DEFAULT_USER");
            s.configure();
        }
    }

    @Test
    void usersAreCreatedUpdatedAndDeleted() {
        IServerUser u = UserDB.createUser("newbie", "npw");
        assertTrue(s.file("user/users/newbie.usr").exists());
        // A new user gets a file in user/users and the client privilege.
        assertTrue(UserDB.getUser("newbie", "npw").hasPrivilege("client"));
        u.setPrivilege("upload");
        UserDB.updateUser(u);
        assertTrue(UserDB.getUser("newbie", "npw").canUpload());
        assertTrue(UserDB.deleteUser("newbie"));
        assertFalse(s.file("user/users/newbie.usr").exists());
        // After the delete, the five users written in setUp remain.
        assertEquals(5, UserDB.getUsers().size());
    }

    @Test
    void namesLeadingOutOfTheUsersFolderAreRefused() throws Exception {
        s.write("user/outside.usr", "USER { name \"outside\" password \"pw\" }");
        // A name containing ../ would reach user/outside.usr; both loading and deleting it fail,
        // and the file stays.
        assertNull(UserDB.getUser("../outside", "pw"));
        assertFalse(UserDB.deleteUser("../outside"));
        assertTrue(s.file("user/outside.usr").exists());
    }
}
