/*
 * Stores server users as serialized objects, one file per user name in the users directory, and
 * loads them for login. loadUser is the central path: it optionally checks an admin given as
 * admin:user, then, depending on the LOAD_USER option, either reads the user from its file or runs
 * a login script that writes the user to a temp file, and finally merges in the settings of a base
 * user. The getUser variants build on loadUser, adding a DEFAULT_USER fallback or a login through
 * the configured admin. loadUserObject, saveUser and deleteUser resolve names through getUserFile,
 * which refuses names that resolve outside the users directory.
 */
package ch.tormelia.appserver;

import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.FileUtil;
import ch.tormelia.appserver.util.ICS;
import ch.tormelia.appserver.util.Log;
import ch.tormelia.appserver.util.StringUtil;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** implements an object to store user information.

    Users are stored as serialized objects in the users directory. Depending on the option
    'LOAD_USER' users may also be loaded by a login script. A user may be based on another
    user whose settings are then combined with its own.
*/
public class UserDB {

    /** returns a list of all possible privileges. */
    public static Vector getAllPrivileges() {
        // A new vector with the ten privilege names on each call.
        Vector privs = new Vector(10);

        privs.addElement("admin");
        privs.addElement("order");
        privs.addElement("client");
        privs.addElement("multi");
        privs.addElement("change_password");
        privs.addElement("info");
        privs.addElement("print");
        privs.addElement("install_model");
        privs.addElement("install_script");
        privs.addElement("install_product");

        return privs;
    }

    /** returns the file of a user in the users directory or null if the name leads outside of it. */
    private static String getUserFile(String user_name) {
        String path = ConfigDB.getUsersDir() + "/" + user_name + ".usr";

        try {
            // The dummy child .usr yields the canonical users directory as its parent, which is
            // compared with the canonical parent of the user's file. For a name like ../x or a/b
            // the parents differ and null is returned, as it also is when resolving fails.
            File dir = new File(ConfigDB.getUsersDir() + "/.usr").getCanonicalFile().getParentFile();
            File parent = new File(path).getCanonicalFile().getParentFile();

            if ((dir != null) && dir.equals(parent)) {
                return path;
            }
        } catch (IOException e) {}

        return null;
    }

    /** load the stored object of a user from the users directory. */
    private static Object loadUserObject(String user_name) {
        String path = UserDB.getUserFile(user_name);

        // Null when the name is rejected; otherwise whatever SerialInputStream reads from the
        // file.
        return (path == null) ? null : SerialInputStream.loadObject(path);
    }

    /** mix two Vector objects. */
    private static Vector mixVector(Vector v1, Vector v2) {

        if (v1 == null) {
            return v2;
        }

        if (v2 == null) {
            return v1;
        }

        // v2's elements are appended to v1 itself, in order and with duplicates kept, and v1 is
        // returned; if either side is null, the other is returned as is.
        Enumeration e = v2.elements();

        while (e.hasMoreElements()) {
            v1.add(e.nextElement());
        }

        return v1;
    }

    /** mix two Hashtable objects. */
    private static Hashtable mixHashtable(Hashtable h1, Hashtable h2) {

        if (h1 == null) {
            return h2;
        }

        if (h2 == null) {
            return h1;
        }

        // Entries of h2 are copied into h1 and replace equal keys; keys are cast to String.
        Enumeration e = h2.keys();

        while (e.hasMoreElements()) {
            String k = (String) e.nextElement();
            h1.put(k, h2.get(k));
        }

        return h1;
    }

    /** combine two base user information. */
    private static void mixUser(IServerUser base, IServerUser usr) {

        // usr keeps its own prefix unless it has none. Base is passed first, so the merged lists
        // hold base entries before usr entries, and usr preferences override base preferences on
        // equal keys.
        if (usr.getPrefix() == null) {
            usr.setPrefix(base.getPrefix());
        }

        usr.setPrivileges(UserDB.mixVector(base.getPrivileges(), usr.getPrivileges()));
        usr.setQueries(UserDB.mixVector(base.getQueries(), usr.getQueries()));
        usr.setViews(UserDB.mixVector(base.getViews(), usr.getViews()));
        usr.setProducts(UserDB.mixVector(base.getProducts(), usr.getProducts()));
        usr.setPreferences(UserDB.mixHashtable(base.getPreferences(), usr.getPreferences()));
    }

    /**
     * load a user locally from the users directory. if admin_name != null the password will not be checked.
     *  if password == null nothing will be checked.
     */
    private static IServerUser loadLocalUser(String admin_name, String user_name, String password) {
        // With no password nothing is checked, and a missing user then gives null without a log
        // entry. With an admin name the admin was already checked in loadUser, so only the user's
        // existence counts. Otherwise the stored password must equal the given one.
        IServerUser usr = (IServerUser) UserDB.loadUserObject(user_name);

        if ((usr == null) && (password != null)) {
            Log.security("invalid user " + user_name);
        } else if ((admin_name == null) && (password != null) && !password.equals(usr.getPassword())) {
            Log.security("invalid password for user " + user_name);
            usr = null;
        }

        return usr;
    }

    /** load a user by a script. */
    private static IServerUser loadUserByScript(String admin_name, String user_name, String password, String script) {
        IServerUser usr = null;

        // Empty values stand for no admin or no password; check_password is set only when a
        // password is given without an admin, matching the checks in loadLocalUser.
        ICS ics = new ICS();
        ics.setOpt("geoshop", "");
        ics.setOpt("script", script);
        ics.setOpt("user", user_name);

        if (admin_name != null) {
            ics.setOpt("admin_user", admin_name);
        } else {
            ics.setOpt("admin_user", "");
        }

        if (password != null) {
            ics.setOpt("password", password);
        } else {
            ics.setOpt("password", "");
        }

        if ((admin_name == null) && (password != null)) {
            ics.setOpt("check_password", "");
        }

        // The script writes its answer to this file: an IServerUser on success, or a String
        // message that is logged as a security event; the file is deleted afterwards.
        String output = FileUtil.createTempFile() + ".usr";
        ics.setOpt("output", output);

        if (ics.run(false)) {
            Object obj = SerialInputStream.loadObject(output);

            if (obj instanceof IServerUser) {
                usr = (IServerUser) obj;
            } else if (obj instanceof String) {
                Log.security((String) obj);
            } else {
                Log.error("error in login script " + script);
            }
        } else {
            // After a failed run only a String message or nothing is expected in the file.
            String message = (String) SerialInputStream.loadObject(output);

            if (message != null) {
                Log.security(message);
            } else {
                Log.error("error in login script " + script);
            }
        }

        FileUtil.deleteFile(output);

        return usr;
    }

    /**
     * load a user. name may have the form 'admin:user'; then the password is checked against the admin,
     *  who needs the admin privilege, and not against the user. if password == null it will not be checked.
     */
    public static IServerUser loadUser(String name, String password) {
        IServerUser usr = null;
        int index;
        String admin_name = null;
        String user_name = name;

        // index > 0, so a leading colon is not treated as a separator. The admin is checked
        // against the given password and must hold the admin privilege, and the user is then
        // loaded without a check of its own password.
        if ((index = name.indexOf(":")) > 0) {
            admin_name = name.substring(0, index);
            user_name = name.substring(index + 1);

            IServerUser admin = UserDB.loadLocalUser(null, admin_name, password);

            if (admin == null) {
                return null;
            }

            if (!admin.hasAdminPrivilege()) {
                Log.security("user " + admin_name + " has no admin privilege");
                return null;
            }
        }

        // LOAD_USER has the form pattern,script and is split at the last comma; with no comma the
        // pattern is *, so every name goes to the script. With g*,s, for example, the name g7 is
        // loaded by script s and h7 from its file.
        String load_user = ConfigDB.getOption("GeoShopServer", "LOAD_USER");

        if (load_user != null) {
            String pattern = null;
            String script = null;

            if ((index = load_user.lastIndexOf(",")) > 0) {
                pattern = load_user.substring(0, index);
                script = load_user.substring(index + 1);
            } else {
                pattern = "*";
                script = load_user;
            }

            // unknown_user: the script runs only for names that have no stored file.
            if (pattern.equals("unknown_user")) {
                if (UserDB.loadUserObject(user_name) == null) {
                    usr = UserDB.loadUserByScript(admin_name, user_name, password, script);
                } else {
                    usr = UserDB.loadLocalUser(admin_name, user_name, password);
                }
            } else if (pattern.equals("unknown_password")) {
                // unknown_password: a stored user is required. If its password is null or empty
                // the script decides, otherwise the stored password is checked; with no stored
                // file usr stays null.
                usr = (IServerUser) UserDB.loadUserObject(user_name);

                if (usr != null) {
                    if ((usr.getPassword() == null) || usr.getPassword().equals("")) {
                        usr = UserDB.loadUserByScript(admin_name, user_name, password, script);
                    } else {
                        usr = UserDB.loadLocalUser(admin_name, user_name, password);
                    }
                }
            } else if (StringUtil.matchesWithWildcards(user_name, pattern)) {
                usr = UserDB.loadUserByScript(admin_name, user_name, password, script);
            } else {
                usr = UserDB.loadLocalUser(admin_name, user_name, password);
            }
        } else {
            usr = UserDB.loadLocalUser(admin_name, user_name, password);
        }

        if (usr != null) {
            // The base user is read straight from its file without any password, and only one
            // level is merged; a base's own base is not followed.
            String based = usr.getBase();

            if (based != null) {
                IServerUser base = (IServerUser) UserDB.loadUserObject(based);

                if (base != null) {
                    UserDB.mixUser(base, usr);
                }
            }
        }

        return usr;
    }

    /** save a user to file. */
    private static void saveUser(IServerUser user) {
        String path = UserDB.getUserFile(user.getName());

        if (path != null) {
            SerialOutputStream.saveObject(path, user);
        }
    }

    /** initialize the database. */
    public static void initialize() {
        Log.message("initializing UserDB ...");

        Log.incNestLevel();
        // Loads every user only so that each file is logged; the returned list is dropped.
        UserDB.getUsers(true);
        Log.decNestLevel();
    }

    /** create a new user. */
    public static boolean createUser(IServerUser user) {
        // Returns true even when saveUser wrote nothing because getUserFile rejected the name.
        UserDB.saveUser(user);
        return true;
    }

    /** create a new user. */
    public static IServerUser createUser(String user, String password) {
        IServerUser u = new IServerUser();

        u.setName(user);
        u.setPassword(password);
        // New users get the client privilege and empty order and search preferences, and are saved
        // at once.
        u.setPrivilege("client");

        Hashtable prefs = new Hashtable(10);

        prefs.put("order.name1", "");
        prefs.put("order.name2", "");
        prefs.put("order.adr1", "");
        prefs.put("order.adr2", "");
        prefs.put("order.zip", "");
        prefs.put("order.city", "");
        prefs.put("order.country", "");
        prefs.put("order.tel", "");
        prefs.put("order.fax", "");
        prefs.put("order.email", "");
        prefs.put("order.product", "");
        prefs.put("order.remark", "");
        prefs.put("search.query", "");
        u.setPreferences(prefs);

        UserDB.createUser(u);

        return u;
    }

    /** update an existing user. */
    public static boolean updateUser(IServerUser user) {
        // Returns true in every case, like createUser.
        UserDB.saveUser(user);
        return true;
    }

    /** remove an existing user. */
    public static boolean deleteUser(String user) {
        String path = UserDB.getUserFile(user);

        // False only for a rejected name; otherwise true after the delete call.
        if (path == null) {
            return false;
        }

        FileUtil.deleteFile(path);
        return true;
    }

    /** get user object. */
    public static IServerUser getUser(String user, String password) {
        IServerUser u = loadUser(user, password);

        if (u == null) {
            // When loading fails for any reason, DEFAULT_USER is loaded without a password check,
            // so a wrong password can still yield that user.
            String default_user = ConfigDB.getOption("DEFAULT_USER");

            if (default_user == null) {
                return null;
            } else {
                return loadUser(default_user, null);
            }
        } else {
            return u;
        }
    }

    /** get user object needing admin user. */
    public static IServerUser getUser(String user) {
        // The configured admin's file is read directly, and its stored name and password are used
        // to log in as admin:user, so the user's own password is never checked.
        IServerUser admin = (IServerUser)
                SerialInputStream.loadObject(ConfigDB.getUsersDir() + "/" + ConfigDB.getAdminUser() + ".usr");

        if (admin == null) {
            return null;
        }

        return UserDB.loadUser(admin.getName() + ":" + user, admin.getPassword());
    }

    /** get all users. */
    public static Vector getUsers(boolean log) {
        Vector users = new Vector(50);
        IServerUser u = null;

        File f = new File(ConfigDB.getUsersDir());
        // Null when the users directory cannot be listed, which gives an empty vector; files whose
        // objects fail to load are skipped.
        String usr[] = f.list();

        if (usr == null) {
            return users;
        }

        for (int i = 0; i < usr.length; i++) {
            if (FileUtil.getExtension(usr[i]).compareTo("usr") == 0) {
                if (log) {
                    Log.message("loading " + usr[i] + " ...");
                }

                u = (IServerUser) SerialInputStream.loadObject(ConfigDB.getUsersDir() + "/" + usr[i]);

                if (u != null) {
                    users.add(u);
                }
            }
        }

        return users;
    }

    /** get all users. */
    public static Vector getUsers() {
        return UserDB.getUsers(false);
    }
}
