/*
 * Keeps a local SQLite cache of friends, other user profiles, chats, friend lists and a queue of
 * pending API calls, and turns cached rows back into UserProfile and BirthdayEntry objects. Every
 * public method opens the database through the nested CacheOpenHelper singleton, which builds the
 * schema on first use and rebuilds it from scratch when the version is raised. The batch writers
 * hold a shared semaphore and a single transaction, so a failing row rolls back the whole batch
 * and two batch writes never interleave. The birthday readers run separate queries for today,
 * tomorrow and the rest of the current and next month, and build titles and subtitles from string
 * resources.
 */
package sova.app.cache;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.vk.core.serialize.Serializer;
import com.vk.dto.common.LabelHolder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

import sova.x.R;
import sova.x.TimeUtils;
import sova.x.UserProfile;
import sova.x.VKApplication;
import sova.x.data.ApiRequest;
import sova.app.utils.L;

public final class Cache {
    /**
     * Binary, non-fair semaphore taken only by saveFriendLists, saveFriends and
     * saveProfilesWithNameCase around their transactions, so only one of these batch writes runs
     * at a time; the single-row writers and all readers do not take it.
     */
    private static Semaphore writeLock = new Semaphore(1, false);

    /**
     * Each call goes through getInstance, so after clearCache the next call builds a fresh helper
     * and the schema is created again when the database opens.
     */
    private static SQLiteDatabase getWritableDb() {
        return CacheOpenHelper.getInstance(VKApplication.appContext).getWritableDatabase();
    }

    private static SQLiteDatabase getReadableDb() {
        return CacheOpenHelper.getInstance(VKApplication.appContext).getReadableDatabase();
    }

    /**
     * Closes the open helper and deletes the database file; the next read or write recreates an
     * empty schema through onCreate.
     */
    public static void clearCache() {
        CacheOpenHelper.clearDatabase();
    }

    /**
     * Takes a time in milliseconds and returns friends whose birthday falls on that calendar day
     * or the next, ordered by month then day. Day and month come from the deprecated Date getters
     * in the default time zone, with getMonth shifted from 0-based to 1-based to match bmonth.
     * Example: for 31 December the query matches (31, 12) or (1, 1), and the ORDER BY puts the 1
     * January rows first. Errors are logged and whatever was read so far is returned.
     */
    public static ArrayList<UserProfile> getFriendsByBirthday(long day) {
        SQLiteDatabase db = getReadableDb();
        ArrayList<UserProfile> users = new ArrayList<>();
        try {
            Date date = new Date(day);
            // 86400 * 1000 = 86,400,000 ms, one day, which still fits in an int before it is added
            // to the long.
            Date tomorrow = new Date(day + (86400 * 1000));
            Cursor cur = db.rawQuery("SELECT * FROM users WHERE ((bday=" + date.getDate() + " AND bmonth=" + (date.getMonth() + 1) + ") OR (bday=" + tomorrow.getDate() + " AND bmonth=" + (tomorrow.getMonth() + 1) + ")) AND is_friend = 1 ORDER BY bmonth,bday", null);
            if (cur != null && cur.getCount() > 0) {
                ContentValues cv = new ContentValues();
                cur.moveToFirst();
                do {
                    // The same ContentValues is reused for every row; cursorRowToContentValues
                    // puts each column of the current row, so values from the previous row are
                    // overwritten rather than carried over.
                    DatabaseUtils.cursorRowToContentValues(cur, cv);
                    UserProfile user = new UserProfile();
                    user.uid = cv.getAsInteger("uid");
                    user.firstName = cv.getAsString("firstname");
                    user.domain = cv.getAsString("domain");
                    user.lastName = cv.getAsString("lastname");
                    user.fullName = user.firstName + " " + user.lastName;
                    user.photo = cv.getAsString("photo_small");
                    // The year is appended only when the column is not NULL, giving "d.m" or
                    // "d.m.y".
                    user.bdate = cv.getAsInteger("bday") + "." + cv.getAsInteger("bmonth") + (cv.getAsInteger("byear") != null ? "." + cv.getAsInteger("byear") : "");
                    user.nameR = cv.getAsString("name_r");
                    users.add(user);
                } while (cur.moveToNext());
            }
            cur.close();
        } catch (Exception e) {
            L.error("vk", "Error reading friends cache DB!", e);
        }
        return users;
    }

    /**
     * Returns friends with birthdays after tomorrow in the current month and up to the same day of
     * next month, or null only if the query yields no cursor. Example on 10 March: the format
     * inserts 11 for both day bounds, so the query keeps 12 to 31 March (bday > 11) and 1 to 10
     * April (bday < 11); today and tomorrow come from their own methods.
     */
    @Nullable
    public static List<BirthdayEntry> getUpcomingBirthdays() {
        Context context = VKApplication.appContext;
        Resources res = context.getResources();
        SQLiteDatabase db = getReadableDb();
        // months_full is indexed by birthMonth - 1, so it must hold twelve names with January
        // first.
        String[] months = res.getStringArray(R.array.months_full);
        Calendar calendar = Calendar.getInstance();
        final int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        final int currentMonth = calendar.get(Calendar.MONTH) + 1;
        // Adding one month keeps the day within the next month: on 31 January the date becomes
        // the last day of February, and both next-month values come from that date.
        calendar.add(Calendar.MONTH, 1);
        final int nextMonthDay = calendar.get(Calendar.DAY_OF_MONTH);
        final int nextMonth = calendar.get(Calendar.MONTH) + 1;
        String query =
                "SELECT * FROM users WHERE ((bday>%d AND bmonth=%d) OR (bday<%d AND bmonth=%d)) AND is_friend = 1 ORDER BY bmonth,bday";
        // Locale.US keeps %d as ASCII digits whatever the device locale, since the numbers go
        // straight into SQL.
        query = String.format(Locale.US, query, currentDay + 1, currentMonth, nextMonthDay + 1, nextMonth);
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            final List<BirthdayEntry> entries = new ArrayList<>(cursor.getCount());
            if (cursor.getCount() > 0) {
                ContentValues contentValues = new ContentValues();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
                    BirthdayEntry entry = new BirthdayEntry();
                    entry.uid = contentValues.getAsInteger("uid");
                    entry.firstName = contentValues.getAsString("firstname");
                    entry.lastName = contentValues.getAsString("lastname");
                    entry.domain = contentValues.getAsString("domain");
                    entry.fullName = entry.firstName + " " + entry.lastName;
                    entry.photo = contentValues.getAsString("photo_small");
                    entry.birthDay = contentValues.getAsInteger("bday");
                    entry.birthMonth = contentValues.getAsInteger("bmonth");
                    // A NULL byear becomes -1, the same as the column default; both -1 and 0 count
                    // as no year in the checks below.
                    entry.birthYear = contentValues.getAsInteger("byear") != null ? contentValues.getAsInteger("byear") : -1;
                    entry.bdate = entry.birthDay + "." + entry.birthMonth + (entry.birthYear > 0 ? "." + contentValues.getAsInteger("byear") : "");
                    entry.nameR = contentValues.getAsString("name_r");

                    // For example day 12 and month 3 gives "12 " followed by the third month name.
                    entry.title = entry.birthDay + " " + months[entry.birthMonth - 1];
                    entry.subtitle = entry.title;
                    if (entry.birthYear > 0) {
                        // One is added to the value from TimeUtils.getAge, as in
                        // getTomorrowBirthdays but not in getTodayBirthdays.
                        final int age = TimeUtils.getAge(entry.birthDay, entry.birthMonth, entry.birthYear) + 1;
                        entry.upcomingSubtitle = context.getString(
                                R.string.birthday_subtitle_upcoming,
                                res.getQuantityString(R.plurals.birthday_age, age, age)
                        );
                        entry.subtitle += context.getString(R.string.birthday_subtitle_divider) + entry.upcomingSubtitle;
                    }
                    // When info is set, fullSubtitle joins subtitle and info with the divider
                    // string; otherwise it equals subtitle.
                    entry.fullSubtitle = entry.info != null ? entry.subtitle + context.getString(R.string.birthday_subtitle_divider) + entry.info : entry.subtitle;
                    entries.add(entry);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            // Birthdays of the current month go before those of the next month
            Collections.sort(entries, new Comparator<BirthdayEntry>() {
                @Override
                public int compare(BirthdayEntry e1, BirthdayEntry e2) {
                    if (e1.birthMonth == e2.birthMonth) {
                        if (e1.birthDay < e2.birthDay) return -1;
                        return e1.birthDay == e2.birthDay ? 0 : 1;
                    } else if (e1.birthMonth == currentMonth && e2.birthMonth == nextMonth) {
                        return -1;
                    } else if (e2.birthMonth == currentMonth && e1.birthMonth == nextMonth) {
                        return 1;
                    }
                    // With the query returning only the current and next month this line is not
                    // reached; it orders by month number.
                    return e1.birthMonth < e2.birthMonth ? -1 : 1;
                }
            });
            return entries;
        }
        return null;
    }

    /**
     * Returns friends whose birthday is today, or null only when the query yields no cursor; an
     * empty list means no matches.
     */
    @Nullable
    public static List<BirthdayEntry> getTodayBirthdays() {
        Context context = VKApplication.appContext;
        Resources res = context.getResources();
        SQLiteDatabase db = getReadableDb();
        Calendar calendar = Calendar.getInstance();
        final int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        final int currentMonth = calendar.get(Calendar.MONTH) + 1;
        String query = "SELECT * FROM users WHERE (bday=%d AND bmonth=%d) AND is_friend = 1 ORDER BY bmonth,bday";
        query = String.format(Locale.US, query, currentDay, currentMonth);
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            final List<BirthdayEntry> entries = new ArrayList<>(cursor.getCount());
            if (cursor.getCount() > 0) {
                ContentValues contentValues = new ContentValues();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
                    BirthdayEntry entry = new BirthdayEntry();
                    entry.uid = contentValues.getAsInteger("uid");
                    entry.firstName = contentValues.getAsString("firstname");
                    entry.lastName = contentValues.getAsString("lastname");
                    entry.domain = contentValues.getAsString("domain");
                    entry.fullName = entry.firstName + " " + entry.lastName;
                    entry.photo = contentValues.getAsString("photo_small");
                    entry.birthDay = contentValues.getAsInteger("bday");
                    entry.birthMonth = contentValues.getAsInteger("bmonth");
                    entry.birthYear = contentValues.getAsInteger("byear") != null ? contentValues.getAsInteger("byear") : -1;
                    entry.bdate = entry.birthDay + "." + entry.birthMonth + (entry.birthYear > 0 ? "." + contentValues.getAsInteger("byear") : "");
                    entry.nameR = contentValues.getAsString("name_r");
                    // isToday is set only in this method.
                    entry.isToday = true;
                    if (entry.birthYear > 0) {
                        // No one is added to the age here, unlike the upcoming and tomorrow lists;
                        // with a known year the subtitle is the birthday_today plural for that
                        // age, otherwise the plain today string.
                        int age = TimeUtils.getAge(entry.birthDay, entry.birthMonth, entry.birthYear);
                        entry.subtitle = res.getQuantityString(R.plurals.birthday_today, age, age);
                    } else {
                        entry.subtitle = context.getString(R.string.today);
                    }
                    // Title and subtitle carry the same text for today's entries.
                    entry.title = entry.subtitle;

                    entry.fullSubtitle = entry.info != null ? entry.subtitle + context.getString(R.string.birthday_subtitle_divider) + entry.info : entry.subtitle;
                    entries.add(entry);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return entries;
        }
        return null;
    }

    /**
     * Works like getTodayBirthdays but for the next calendar day, labelled with the tomorrow
     * string and, when the year is known, the upcoming-age text.
     */
    @Nullable
    public static List<BirthdayEntry> getTomorrowBirthdays() {
        Context context = VKApplication.appContext;
        Resources res = context.getResources();
        SQLiteDatabase db = getReadableDb();
        Calendar calendar = Calendar.getInstance();
        // Calendar is lenient by default, so setting day 32 rolls over: from 31 January this gives
        // 1 February.
        calendar.set(
                Calendar.DAY_OF_MONTH,
                calendar.get(Calendar.DAY_OF_MONTH) + 1
        );
        // Read after the shift, these hold tomorrow's day and month, so the query matches tomorrow
        // across a month or year boundary.
        final int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        final int currentMonth = calendar.get(Calendar.MONTH) + 1;
        String query = "SELECT * FROM users WHERE (bday=%d AND bmonth=%d) AND is_friend = 1 ORDER BY bmonth,bday";
        query = String.format(Locale.US, query, currentDay, currentMonth);
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            final List<BirthdayEntry> entries = new ArrayList<>(cursor.getCount());
            if (cursor.getCount() > 0) {
                ContentValues contentValues = new ContentValues();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
                    BirthdayEntry entry = new BirthdayEntry();
                    entry.uid = contentValues.getAsInteger("uid");
                    entry.firstName = contentValues.getAsString("firstname");
                    entry.lastName = contentValues.getAsString("lastname");
                    entry.domain = contentValues.getAsString("domain");
                    entry.fullName = entry.firstName + " " + entry.lastName;
                    entry.photo = contentValues.getAsString("photo_small");
                    entry.birthDay = contentValues.getAsInteger("bday");
                    entry.birthMonth = contentValues.getAsInteger("bmonth");
                    entry.birthYear = contentValues.getAsInteger("byear") != null ? contentValues.getAsInteger("byear") : -1;
                    entry.bdate = entry.birthDay + "." + entry.birthMonth + (entry.birthYear > 0 ? "." + contentValues.getAsInteger("byear") : "");
                    entry.nameR = contentValues.getAsString("name_r");
                    if (entry.birthYear > 0) {
                        // The same one is added as in getUpcomingBirthdays.
                        final int age = TimeUtils.getAge(entry.birthDay, entry.birthMonth, entry.birthYear) + 1;
                        final String ageText = res.getQuantityString(R.plurals.birthday_age, age, age);
                        entry.title = context.getString(R.string.tomorrow);
                        entry.upcomingSubtitle = context.getString(R.string.birthday_subtitle_upcoming, ageText);
                        entry.subtitle = entry.title + context.getString(R.string.birthday_subtitle_divider) + entry.upcomingSubtitle;
                    } else {
                        entry.title = context.getString(R.string.tomorrow);
                        entry.subtitle = entry.title;
                    }
                    entry.fullSubtitle = entry.info != null ? entry.subtitle + context.getString(R.string.birthday_subtitle_divider) + entry.info : entry.subtitle;
                    entries.add(entry);

                    cursor.moveToNext();
                }
            }
            cursor.close();
            return entries;
        }
        return null;
    }

    /**
     * Returns all cached friends ordered by their position in friends_hints_order. The LEFT JOIN
     * keeps friends that have no order row; their list_order is NULL, which SQLite sorts before
     * any number in ascending order. Friends added by saveFriends without a full refresh get
     * 99999999 and so come after the ranked ones.
     */
    public static ArrayList<UserProfile> getFriendsInHintsOrder() {
        SQLiteDatabase db = getReadableDb();
        ArrayList<UserProfile> users = new ArrayList<>();
        try {
            Cursor cur = db.rawQuery("SELECT users.* FROM users LEFT JOIN friends_hints_order ON users.uid=friends_hints_order.uid WHERE is_friend=1 ORDER BY friends_hints_order.list_order ASC", null);
            if (cur != null && cur.getCount() > 0) {
                ContentValues cv = new ContentValues();
                cur.moveToFirst();
                do {
                    DatabaseUtils.cursorRowToContentValues(cur, cv);
                    UserProfile user = new UserProfile();
                    user.uid = cv.getAsInteger("uid");
                    user.firstName = cv.getAsString("firstname");
                    user.lastName = cv.getAsString("lastname");
                    user.domain = cv.getAsString("domain");
                    user.fullName = user.firstName + " " + user.lastName;
                    user.photo = cv.getAsString("photo_small");
                    // f is written through ContentValues.put(Boolean), which SQLite stores as 1 or
                    // 0, so 1 reads back as true.
                    user.female = cv.getAsInteger("f") == 1;
                    user.isFriend = true;
                    user.deactivated = cv.getAsString("deactivated");
                    // bday keeps its -1 default when saveFriends had no date, so only positive
                    // days build a bdate; a year of 0 or -1 gives just "d.m".
                    if (cv.getAsInteger("bday") > 0) {
                        user.bdate = cv.getAsInteger("bday") + "." + cv.getAsInteger("bmonth") + (cv.getAsInteger("byear") != null && cv.getAsInteger("byear") > 0 ? "." + cv.getAsInteger("byear") : "");
                    }
                    users.add(user);
                } while (cur.moveToNext());
            }
            cur.close();
        } catch (Exception e) {
            L.error("vk", "Error reading friends cache DB!", e);
        }
        return users;
    }

    /**
     * name_case 0 reads full rows from users; any other value reads the names in that case from
     * users_name_cases joined to users, with the other columns from users. Ids with no cached row
     * are simply absent from the result, and the result follows SQLite's row order, not the order
     * of ids.
     */
    public static ArrayList<UserProfile> getUsersByIds(List<Integer> ids, boolean get_stale, int name_case) {
        SQLiteDatabase db = getReadableDb();
        ArrayList<UserProfile> users = new ArrayList<>();
        try {
            Cursor cur;
            if (name_case == 0) {
                cur = db.query("users", null, "uid in (" + TextUtils.join(",", ids) + ")", null, null, null, null);
            } else {
                // This select has no deactivated column, so deactivated is null for users read in
                // a name case.
                cur = db.rawQuery("SELECT users.uid, users_name_cases.firstname, users_name_cases.lastname, users.photo_small, users.f, users.domain, users.is_friend, users.last_updated FROM users_name_cases JOIN users ON users_name_cases.uid=users.uid WHERE users_name_cases.uid IN (" + TextUtils.join(",", ids) + ") and name_case=" + name_case, null);
            }
            if (cur != null && cur.getCount() > 0) {
                ContentValues cv = new ContentValues();
                cur.moveToFirst();
                do {
                    DatabaseUtils.cursorRowToContentValues(cur, cv);
                    UserProfile user = new UserProfile();
                    user.uid = cv.getAsInteger("uid");
                    user.firstName = cv.getAsString("firstname");
                    user.lastName = cv.getAsString("lastname");
                    user.domain = cv.getAsString("domain");
                    user.fullName = user.firstName + " " + user.lastName;
                    user.photo = cv.getAsString("photo_small");
                    user.female = cv.getAsInteger("f") == 1;
                    user.isFriend = cv.getAsInteger("is_friend") == 1;
                    user.deactivated = cv.getAsString("deactivated");

                    // Entries older than a day are skipped unless stale ones are wanted
                    if (get_stale || cv.getAsInteger("last_updated") > System.currentTimeMillis() / 1000 - 86400) {
                        users.add(user);
                    }
                } while (cur.moveToNext());
            }
            cur.close();
        } catch (Exception e) {
            L.error("vk", "Error reading friends cache DB!", e);
        }
        return users;
    }

    /**
     * Replaces the whole friendlists table with the given lists inside one transaction; any
     * exception rolls back to the previous contents. Each LabelHolder's count is stored as lid and
     * getFriendLists reads lid back into the count, so the two must stay paired. Two lists with
     * the same count leave only the later one, through CONFLICT_REPLACE on the unique lid.
     */
    public static void saveFriendLists(List<LabelHolder> lists, boolean invalidate_all) {
        SQLiteDatabase db = getWritableDb();
        try {
            // The lock is taken before the transaction and released after endTransaction, on both
            // success and a logged failure.
            writeLock.acquire();
            db.beginTransaction();
            db.delete("friendlists", null, null);
            ContentValues cv = new ContentValues();
            for (int i = 0; i < lists.size(); i++) {
                LabelHolder list = lists.get(i);

                cv.clear();
                cv.put("lid", list.getCount());
                cv.put("name", list.getLabel());

                db.insertWithOnConflict("friendlists", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            L.error("vk", "Error writing friends cache DB!", e);
        } finally {
            db.endTransaction();
        }
        writeLock.release();
    }

    /**
     * Reads every friend list back as a LabelHolder with lid as count and name as label, in table
     * order; on error it returns what was read, and the finally closes the cursor either way.
     */
    public static ArrayList<LabelHolder> getFriendLists() {
        SQLiteDatabase db = getReadableDb();
        ArrayList<LabelHolder> lists = new ArrayList<>();
        Cursor cur = null;
        try {
            cur = db.query("friendlists", null, null, null, null, null, null);
            if (cur != null && cur.getCount() > 0) {
                ContentValues cv = new ContentValues();
                cur.moveToFirst();
                do {
                    DatabaseUtils.cursorRowToContentValues(cur, cv);
                    LabelHolder list = new LabelHolder();
                    list.setCount(cv.getAsInteger("lid"));
                    list.setLabel(cv.getAsString("name"));
                    lists.add(list);
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            L.error("vk", "Error reading friends cache DB!", e);
        } finally {
            if (cur != null)
                cur.close();
        }
        return lists;
    }

    /**
     * Writes friends and their hint order in one transaction. With invalidate_all, every cached
     * user first loses is_friend and the whole order table is cleared, so the list passed in
     * becomes the full friend set and its order becomes the hint order. Without it, users are
     * upserted as friends and only those with no order row yet get 99999999. Any exception, such
     * as a malformed birth date, rolls back the whole batch.
     */
    public static void saveFriends(List<UserProfile> users, boolean invalidate_all) {
        SQLiteDatabase db = getWritableDb();
        try {
            writeLock.acquire();
            ContentValues cv = new ContentValues();
            db.beginTransaction();
            if (invalidate_all) {
                cv.put("is_friend", false);
                db.update("users", cv, null, null);
                db.delete("friends_hints_order", null, null);
            }
            int i = 0;
            for (UserProfile user : users) {
                cv.clear();
                cv.put("uid", user.uid);
                cv.put("firstname", user.firstName);
                cv.put("lastname", user.lastName);
                cv.put("photo_small", user.photo);
                cv.put("domain", user.domain);
                cv.put("is_friend", true);
                cv.put("f", user.female);
                cv.put("deactivated", user.deactivated);
                cv.put("last_updated", (int) (System.currentTimeMillis() / 1000));
                cv.put("lists", user.lists);
                // bdate is split on dots: "15.3" stores day 15, month 3 and year 0; "15.3.1990"
                // stores year 1990; a single part stores name_r only. A non-numeric part throws
                // NumberFormatException, which the catch below logs.
                if (user.bdate != null && user.bdate.length() > 0) {
                    cv.put("uid", user.uid);
                    cv.put("name_r", user.nameR);
                    String[] bdate = user.bdate.split("\\.");
                    if (bdate.length > 1) {
                        cv.put("bday", Integer.parseInt(bdate[0]));
                        cv.put("bmonth", Integer.parseInt(bdate[1]));
                        if (bdate.length > 2)
                            cv.put("byear", Integer.parseInt(bdate[2]));
                        else
                            cv.put("byear", 0);
                    }
                }
                // CONFLICT_REPLACE on the unique uid rewrites the whole row, so columns not put
                // here, such as the date when bdate is empty, fall back to their defaults (-1 for
                // day, month and year).
                db.insertWithOnConflict("users", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

                cv.clear();
                cv.put("uid", user.uid);
                // With invalidate_all the third user in the list gets list_order 2.
                cv.put("list_order", invalidate_all ? i : 99999999);
                // queryNumEntries runs inside the same transaction, so it sees rows inserted
                // earlier in this loop.
                if (invalidate_all || DatabaseUtils.queryNumEntries(db, "friends_hints_order", "uid=?", new String[]{String.valueOf(user.uid)}) == 0)
                    db.insert("friends_hints_order", null, cv);

                ++i;
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            L.error("vk", "Error writing friends cache DB!", e);
        } finally {
            db.endTransaction();
        }
        writeLock.release();
    }

    /**
     * Clears only the is_friend flag; the user row and any friends_hints_order row stay. It runs
     * without the lock or a transaction, and errors are only logged.
     */
    public static void removeFriend(int uid) {
        SQLiteDatabase db = getWritableDb();
        try {
            ContentValues cv = new ContentValues();
            cv.put("is_friend", false);
            db.update("users", cv, "uid=" + uid, null);
        } catch (Exception e) {
            L.error("vk", "Error writing friends cache DB!", e);
        }
    }

    /**
     * Writes with name_case 0, which targets the main users table for ordinary user ids.
     */
    public static void saveProfiles(List<UserProfile> profiles, boolean replace) {
        saveProfilesWithNameCase(profiles, replace, 0);
    }

    /**
     * Routes each profile by id range in one transaction. Ids from -1999999999 to -1 go to users
     * with fullName as firstname and an empty lastname. Other ids below 2000000000 go to users
     * when name_case is 0, or to users_name_cases otherwise. Ids from 2000000000 up go to chats.
     * replace picks REPLACE or IGNORE for the users inserts, so without it an existing row is left
     * untouched.
     */
    public static void saveProfilesWithNameCase(List<UserProfile> profiles, boolean replace, int name_case) {
        SQLiteDatabase db = getWritableDb();
        try {
            writeLock.acquire();
            ContentValues cv = new ContentValues();
            db.beginTransaction();
            for (UserProfile user : profiles) {
                cv.clear();
                if (user.uid < 0 && user.uid > -2000000000) {
                    cv.put("uid", user.uid);
                    cv.put("firstname", user.fullName);
                    cv.put("lastname", "");
                    cv.put("photo_small", user.photo);
                    cv.put("is_friend", user.isFriend);
                    cv.put("f", user.female);
                    cv.put("last_updated", (int) (System.currentTimeMillis() / 1000));
                    if (!TextUtils.isEmpty(user.domain)) {
                        cv.put("domain", user.domain);
                    }
                    // REPLACE rewrites the whole row, so a blank domain leaves the column empty
                    // rather than keeping the old value.
                    db.insertWithOnConflict("users", null, cv, replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE);
                } else if (user.uid < 2000000000) {
                    cv.put("uid", user.uid);
                    cv.put("firstname", user.firstName);
                    cv.put("lastname", user.lastName);
                    if (name_case == 0) {
                        cv.put("photo_small", user.photo);
                        cv.put("is_friend", user.isFriend);
                        cv.put("f", user.female);
                        cv.put("deactivated", user.deactivated);
                        cv.put("last_updated", (int) (System.currentTimeMillis() / 1000));
                        if (!TextUtils.isEmpty(user.domain)) {
                            cv.put("domain", user.domain);
                        }
                        db.insertWithOnConflict("users", null, cv, replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE);
                    } else {
                        // users_name_cases has no unique key, so this delete is what keeps one row
                        // per uid and case when replace is set; without replace the insert adds a
                        // row regardless.
                        if (replace)
                            db.delete("users_name_cases", "uid=" + user.uid + " AND name_case=" + name_case, null);
                        cv.put("name_case", name_case);
                        db.insert("users_name_cases", null, cv);
                    }
                } else {
                    // Ids from 2000000000 on are chats
                    cv.put("cid", user.uid - 2000000000);
                    cv.put("title", user.fullName);
                    cv.put("admin", user.admin);
                    cv.put("photo", user.photo);
                    cv.put("need_update_users", 0);
                    db.insertWithOnConflict("chats", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    if (user.extra != null) {
                        Bundle ex = user.extra;
                        // Mute and dnd settings go to the "notify" preferences keyed by the full
                        // uid, e.g. "mute2000000005"; apply() writes them outside the database
                        // transaction, so a later rollback does not undo them.
                        VKApplication.appContext.getSharedPreferences("notify", Context.MODE_PRIVATE).edit()
                                .putBoolean("mute" + user.uid, ex.getBoolean("mute"))
                                .putInt("dnd" + user.uid, ex.getInt("dnd"))
                                .apply();
                    }
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            L.error("vk", "Error writing users cache DB!", e);
        } finally {
            db.endTransaction();
        }
        writeLock.release();
    }

    /**
     * Appends a request to api_queue. The callback is stored only as declaring class and method
     * name, so getNextApiRequest can find it again by reflection; it must be a public method on
     * that class taking two JSONObject parameters. args must be non-null: its toString runs inside
     * the try, and a failure is only logged with nothing queued.
     */
    public static void enqueueApiRequest(String method, JSONObject args, Method success_callback, JSONObject userData) {
        SQLiteDatabase db = getWritableDb();
        try {
            ContentValues cv = new ContentValues();
            cv.put("method", method);
            cv.put("args", args.toString());
            if (success_callback != null) {
                Class<?> cls = success_callback.getDeclaringClass();
                String methodName = success_callback.getName();
                cv.put("success_callback", cls.getName() + "/" + methodName);
            }
            if (userData != null) {
                cv.put("user_data", userData.toString());
            }
            db.insert("api_queue", null, cv);
            L.debug("vk", "Insert api request " + method + " (" + args + ") ok");
        } catch (Exception e) {
            L.error("vk", "Error writing api queue DB!", e);
        }
    }

    /**
     * getNextApiRequest leaves rows in place, so deleting by id here is how a handled request
     * leaves the queue.
     */
    public static void removeApiRequest(int id) {
        SQLiteDatabase db = getWritableDb();
        try {
            db.delete("api_queue", "id=" + id, null);
        } catch (Exception e) {
            L.error("vk", "Error writing api queue DB!", e);
        }
    }

    /**
     * Reads one row (limit "1") with no ORDER BY, so it takes whichever row SQLite returns first.
     * Returns null when the queue is empty or reading fails.
     */
    public static ApiRequest getNextApiRequest() {
        SQLiteDatabase db = getReadableDb();
        ApiRequest r = null;
        try {
            ContentValues cv = new ContentValues();
            Cursor cur = db.query("api_queue", null, null, null, null, null, null, "1");

            if (cur.getCount() > 0) {
                cur.moveToFirst();
                DatabaseUtils.cursorRowToContentValues(cur, cv);
                r = new ApiRequest();
                r.id = cv.getAsInteger("id");
                // A NULL args or user_data column gives null rather than an empty JSONObject.
                r.args = cv.get("args") != null ? new JSONObject(cv.getAsString("args")) : null;
                r.userData = cv.get("user_data") != null ? new JSONObject(cv.getAsString("user_data")) : null;
                if (cv.get("success_callback") != null) {
                    try {
                        // Stored as "<class name>/<method name>"
                        String[] arr = cv.getAsString("success_callback").split("/");
                        // getMethod finds only public methods with exactly two JSONObject
                        // parameters; a missing class or method just logs a warning and leaves
                        // successCallback unset, while the method name and other fields are still
                        // filled in.
                        r.successCallback = Class.forName(arr[0]).getMethod(arr[1], JSONObject.class, JSONObject.class);
                    } catch (Exception ex) {
                        L.warn("vk", ex);
                    }
                }
                r.method = cv.getAsString("method");
            }
            cur.close();
        } catch (Exception e) {
            L.error("vk", "Error reading api queue DB!", e);
        }
        return r;
    }

    /**
     * Singleton open helper for the file vk.db; getInstance and clearDatabase lock on the class,
     * so a clear cannot run halfway through creating the instance.
     */
    private static class CacheOpenHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "vk.db";
        /**
         * Passed to SQLiteOpenHelper as the schema version; raising it makes onUpgrade drop and
         * rebuild every table.
         */
        private static final int REV = 123;

        private CacheOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, REV);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int old, int newV) {
            // No data is migrated: an upgrade drops all cached tables and starts empty.
            onCreate(sqLiteDatabase);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Drops every listed table, view and index first, so the same method serves both a
            // fresh database and an upgrade.
            db.execSQL("DROP TABLE IF EXISTS users");
            db.execSQL("DROP TABLE IF EXISTS birthdays");
            db.execSQL("DROP TABLE IF EXISTS friendlists");
            db.execSQL("DROP TABLE IF EXISTS users_friendlists");
            db.execSQL("DROP TABLE IF EXISTS messages");
            db.execSQL("DROP TABLE IF EXISTS chats");
            db.execSQL("DROP TABLE IF EXISTS chats_users");
            db.execSQL("DROP VIEW IF EXISTS dialogs");
            db.execSQL("DROP TABLE IF EXISTS groups");
            db.execSQL("DROP TABLE IF EXISTS news");
            db.execSQL("DROP TABLE IF EXISTS news_comments");
            db.execSQL("DROP TABLE IF EXISTS wall");
            db.execSQL("DROP TABLE IF EXISTS wall_drafts");
            db.execSQL("DROP TABLE IF EXISTS api_queue");
            db.execSQL("DROP TABLE IF EXISTS friends_hints_order");
            db.execSQL("DROP TABLE IF EXISTS imported_contacts");
            db.execSQL("DROP TABLE IF EXISTS users_name_cases");
            db.execSQL("DROP TABLE IF EXISTS messages_read_ids_in");
            db.execSQL("DROP TABLE IF EXISTS messages_read_ids_out");
            db.execSQL("DROP TABLE IF EXISTS messages_unread_counters");
            db.execSQL("DROP TABLE IF EXISTS messages_top_ids");
            db.execSQL("DROP INDEX IF EXISTS messages_mid");
            db.execSQL("DROP INDEX IF EXISTS messages_time");
            db.execSQL("DROP INDEX IF EXISTS messages_peer");
            db.execSQL("DROP INDEX IF EXISTS messages_peer_mid");
            db.execSQL("DROP INDEX IF EXISTS messages_top_ids_time");
            db.execSQL("DROP INDEX IF EXISTS messages_top_ids_id");
            db.execSQL("DROP INDEX IF EXISTS chats_users_cid");
            db.execSQL("DROP INDEX IF EXISTS imported_contacts_service");
            db.execSQL("DROP INDEX IF EXISTS users_cases");

            // bday, bmonth and byear default to -1, which the readers treat as unknown; uid is
            // unique, which is what CONFLICT_REPLACE and CONFLICT_IGNORE key on in the writers.
            db.execSQL("CREATE TABLE users (uid int not null unique, firstname varchar(150), lastname varchar(150), photo_small varchar(200), photo_big varchar(200), domain varchar(200), is_friend bool, f bool, last_updated int, lists int, bday int default -1, bmonth int default -1, byear int default -1, name_r varchar(150), deactivated text)");
            db.execSQL("CREATE TABLE users_name_cases (uid int not null, firstname varchar(150), lastname varchar(150), name_case int not null)");
            db.execSQL("CREATE INDEX users_cases ON users_name_cases (name_case)");
            db.execSQL("CREATE TABLE friendlists (lid int unique, name varchar(200))");
            db.execSQL("CREATE TABLE users_friendlists (uid int not null, lid int not null)");
            db.execSQL("CREATE TABLE friends_hints_order (uid int not null, list_order int not null)");
            // The table-level unique(vk_id, external_id) with on conflict replace makes a plain
            // insert of an existing pair replace it.
            db.execSQL("CREATE TABLE imported_contacts (vk_id int not null, external_id varchar(30), external_name varchar(150), external_photo varchar(200), description varchar(300), req_sent bool, service int not null, unique(vk_id, external_id) on conflict replace)");
            db.execSQL("CREATE INDEX imported_contacts_service ON imported_contacts (service)");
            db.execSQL("CREATE TABLE chats (cid int not null unique, title varchar(200), admin int, photo varchar(200), need_update_users bool)");
            db.execSQL("CREATE TABLE groups (gid int not null unique, name varchar(200), activity varchar(200), domain varchar(200), count int not null, type int not null, closed int not null)");
            // INTEGER PRIMARY KEY makes id an alias of the rowid, so SQLite assigns it when
            // enqueueApiRequest leaves it out.
            db.execSQL("CREATE TABLE api_queue (id INTEGER PRIMARY KEY, method varchar(200), args text, success_callback varchar(1024), user_data text)");
        }

        /**
         * volatile so the unlocked read in getInstance sees a fully constructed helper.
         */
        private static volatile CacheOpenHelper instance;

        /**
         * Double-checked locking creates one helper per process, holding the application context
         * rather than the caller's context.
         */
        public static CacheOpenHelper getInstance(Context context) {
            if (instance == null) {
                synchronized (CacheOpenHelper.class) {
                    if (instance == null) {
                        instance = new CacheOpenHelper(context.getApplicationContext());
                    }
                }
            }
            return instance;
        }

        /**
         * Closes the helper, drops the reference so the next getInstance builds a new one, then
         * deletes the file; a close failure is only logged and deletion still goes ahead.
         */
        public static void clearDatabase() {
            synchronized (CacheOpenHelper.class) {
                if (instance != null) {
                    try {
                        instance.close();
                    } catch (Exception e) {
                        L.warn(e);
                    }
                    instance = null;
                }
                VKApplication.appContext.deleteDatabase(DATABASE_NAME);
            }
        }
    }

    /**
     * Friend birthday row with date parts and display strings, built by the three birthday readers
     * and passed through Serializer; birthYear is -1 or 0 when the year is unknown.
     */
    public static class BirthdayEntry extends UserProfile {
        public int birthDay;
        public int birthMonth;
        public int birthYear;
        /**
         * Not written by serializeTo, so an entry rebuilt from a Serializer has it false.
         */
        public boolean isToday;
        public String subtitle;
        public String title;
        public String upcomingSubtitle;
        // the subtitle and the profile's info on one line, for a row without an info view
        public String fullSubtitle;

        /**
         * Used by the birthday readers, which fill the fields directly.
         */
        public BirthdayEntry() {
        }

        @Override
        public void serializeTo(Serializer out) {
            super.serializeTo(out);
            out.writeInt(birthDay);
            out.writeInt(birthMonth);
            out.writeInt(birthYear);
            out.writeString(subtitle);
            out.writeString(title);
            out.writeString(upcomingSubtitle);
            out.writeString(fullSubtitle);
        }

        protected BirthdayEntry(Serializer in) {
            super(in);
            birthDay = in.readInt();
            birthMonth = in.readInt();
            birthYear = in.readInt();
            subtitle = in.readString();
            title = in.readString();
            upcomingSubtitle = in.readString();
            fullSubtitle = in.readString();
        }

        /**
         * Rebuilds entries through the protected Serializer constructor and allocates typed arrays
         * of them.
         */
        public static final Serializer.Creator<BirthdayEntry> CREATOR = new Serializer.CreatorAdapter<BirthdayEntry>() {
            @Override
            public BirthdayEntry createFromSerializer(Serializer s) {
                return new BirthdayEntry(s);
            }

            @Override
            public BirthdayEntry[] newArray(int size) {
                return new BirthdayEntry[size];
            }
        };
    }
}
