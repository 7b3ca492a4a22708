package sova.x.data;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.vk.api.groups.GroupsGet;
import com.vk.core.thread.ThreadPools;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import sova.api.Group;
import sova.x.BroadcastUtils;
import sova.x.auth.AuthSession;

/**
 * Process-wide store of the signed-in user's communities (groups.get, extended), read under lock.
 */
public final class Groups {

    public static final String ACTION_GROUP_LIST_CHANGED = "sova.x.GROUP_LIST_CHANGED";
    private static final String FIELDS = "photo_50,photo_100,photo_200,is_admin,admin_level,members_count,verified,start_date";

    public interface GroupsCallback {
        void onLoaded(@NonNull List<Group> groups);

        void onFailed();
    }

    public interface SearchCallback {
        void onFound(@NonNull List<Group> groups);
    }

    private static final Object lock = new Object();
    private static final ArrayList<Group> groups = new ArrayList<>();
    private static volatile boolean loaded;
    private static volatile boolean changed;
    private static volatile boolean reloading;

    /**
     * Loads the list from the network, as Friends.reload does (a sign-in reloads it: the list held may be another
     * user's). Nothing is stored on the device, so skipCache changes nothing. Does nothing while a reload is running.
     */
    public static void reload(final boolean skipCache) {
        if (reloading) {
            return;
        }
        if (!AuthSession.getCurrent().isAuthorized()) {
            return;
        }
        reloading = true;
        ThreadPools.networkExecutor.submit(new Runnable() {
            public void run() {
                try {
                    loadSync();
                } catch (Exception e) {
                    sova.app.utils.L.w("vk", e);
                } finally {
                    reloading = false;
                }
            }
        });
    }

    private static void loadSync() throws Exception {
        List<? extends Group> result = new GroupsGet(0, 1000, null, FIELDS).execSync().getItems();
        synchronized (lock) {
            groups.clear();
            groups.addAll(result);
            loaded = true;
            changed = false;
        }
        BroadcastUtils.send(new Intent(ACTION_GROUP_LIST_CHANGED), true);
    }

    /**
     * Gives the groups where the user's admin level is at least requiredLevel (0: all groups),
     * loading the list first when it is not loaded or marked changed. Runs the callback off the
     * main thread.
     */
    public static void load(final int requiredLevel, final GroupsCallback callback) {
        ThreadPools.networkExecutor.submit(new Runnable() {
            public void run() {
                if (!loaded || changed) {
                    try {
                        loadSync();
                    } catch (Exception e) {
                        callback.onFailed();
                        return;
                    }
                }
                ArrayList<Group> result = new ArrayList<>();
                getAdminedGroups(result, requiredLevel);
                callback.onLoaded(result);
            }
        });
    }

    /**
     * The stored groups with an admin level of at least requiredLevel whose name holds the query.
     */
    public static void search(final String query, final int requiredLevel, final SearchCallback callback) {
        load(requiredLevel, new GroupsCallback() {
            public void onLoaded(@NonNull List<Group> list) {
                String q = query == null ? "" : query.toLowerCase(Locale.getDefault());
                ArrayList<Group> found = new ArrayList<>();
                for (Group g : list) {
                    if (g.name != null && g.name.toLowerCase(Locale.getDefault()).contains(q)) {
                        found.add(g);
                    }
                }
                callback.onFound(found);
            }

            public void onFailed() {
                callback.onFound(new ArrayList<Group>());
            }
        });
    }

    public static void getGroups(List<Group> result) {
        synchronized (lock) {
            result.addAll(groups);
        }
    }

    public static void getAdminedGroups(List<Group> result, int requiredLevel) {
        synchronized (lock) {
            for (Group g : groups) {
                if (requiredLevel <= 0 || (g.isAdmin && g.adminLevel >= requiredLevel)) {
                    result.add(g);
                }
            }
        }
    }

    public static List<Group> findByQuery(String query) {
        ArrayList<Group> result = new ArrayList<>();
        String q = query == null ? "" : query.toLowerCase(Locale.getDefault());
        synchronized (lock) {
            for (Group g : groups) {
                if (g.name != null && g.name.toLowerCase(Locale.getDefault()).contains(q)) {
                    result.add(g);
                }
            }
        }
        return result;
    }

    public static Group getById(int id) {
        synchronized (lock) {
            for (Group g : groups) {
                if (g.id == id) return g;
            }
        }
        return null;
    }

    public static boolean isAdmin(int id) {
        Group g = getById(id);
        return g != null && g.isAdmin;
    }

    /**
     * Adds a group the user has just made or joined (or replaces its stored copy).
     */
    public static void save(Group group) {
        synchronized (lock) {
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).id == group.id) {
                    groups.set(i, group);
                    group = null;
                    break;
                }
            }
            if (group != null) groups.add(0, group);
        }
        BroadcastUtils.send(new Intent(ACTION_GROUP_LIST_CHANGED), true);
    }

    public static void setMemberStatus(int id, int status) {
        Group g = getById(id);
        if (g != null) g.memberStatus = status;
        markChanged(true);
    }

    /**
     * A join or leave changed the list: the next load or reload goes to the network.
     */
    public static void markChanged(boolean value) {
        changed = value;
    }
}
