/*
 * Room database that holds all local tables. It lists the entity classes and exposes one abstract
 * DAO getter per table group, whose bodies Room supplies. It also caches a single process-wide
 * instance. Callers get it through getDatabase, which builds it lazily; destroyInstance closes it
 * so the next getDatabase call rebuilds it. clearAllTables empties the tables by calling each
 * DAO's delete methods in turn.
 */
package com.jalrilin.ducommcore.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.jalrilin.ducommcore.model.OiiUser;
import com.jalrilin.ducommcore.model.PhoneContact;
import com.jalrilin.ducommcore.model.Sticker;
import com.jalrilin.ducommcore.model.StickerDao;
import com.jalrilin.ducommcore.model.StickerPack;
import com.jalrilin.ducommcore.model.StickerPackDao;
import com.jalrilin.ducommcore.model.message.MessageDao;
import com.jalrilin.ducommcore.model.message.MessageItem;

/**
 * Version 1 with exportSchema off, so no schema file is written; a later version bump meets the
 * destructive fallback configured in getDatabase.
 */
@Database(entities = {User.class, MessageItem.class, Seen.class, NotificationDb.class, UniqueNotification.class,
        CallHistory.class, GroupThread.class, MessageThread.class, ChatMessage.class, PhoneContact.class, OiiUser.class,
        OiiUserTemp.class, StickerPack.class, Sticker.class, BlockedUsername.class, MsgThreadListPullTime.class},
        version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    // Shared singleton, read and written only inside the synchronized static methods, so two
    // threads cannot build two instances.
    private static AppDatabase INSTANCE;

    public abstract UserDao userDao();

    public abstract MessageDao messageDao();

    public abstract SeenDao seenDao();

    public abstract NotificationDao notificationDao();

    public abstract UniqueNotificationDao uniqueNotificationDao();

    public abstract CallHistoryDao callHistoryDao();

    public abstract GroupThreadDao groupThreadDao();

    public abstract MessageThreadDao messageThreadDao();

    public abstract ChatMessageDao chatMessageDao();

    public abstract UserItemDao userItemDao();
    public abstract OiiUserTempDao oiiUserTempDao();

    public abstract StickerPackDao stickerPackDao();
    public abstract StickerDao stickerDao();

    public abstract BlockedUsernameDao blockedUsernameDao();

    public static synchronized AppDatabase getDatabase(Context context) {
        if (INSTANCE == null) {
            // allowMainThreadQueries lets UI-thread callers run these blocking DAO calls.
            // addMigrations() with no arguments registers nothing, so any version change drops and
            // recreates every table and loses stored data.
            INSTANCE =
                    Room.databaseBuilder(context, AppDatabase.class, "user-database")
                            .allowMainThreadQueries()
                            .addMigrations()
                            .fallbackToDestructiveMigration()
                            .build();
        }
        return INSTANCE;
    }

    /**
     * Closes and drops the cached instance. The next getDatabase call builds a new instance.
     */
    public static synchronized void destroyInstance() {
        if (INSTANCE != null) {
            INSTANCE.close();
        }
        INSTANCE = null;
    }

    // Each delete runs as its own call; nothing here wraps them in one transaction, so a failure
    // midway leaves the earlier tables already emptied.
    @Override
    public void clearAllTables() {
        callHistoryDao().deleteAll();
        chatMessageDao().deleteAll();
        groupThreadDao().deleteAll();
        messageThreadDao().deleteAll();
        notificationDao().deleteAll();
        oiiUserTempDao().deleteAll();
        seenDao().deleteAll();
        uniqueNotificationDao().deleteAll();
        userDao().deleteAll();

        // PhoneContact and OiiUser rows are both cleared through the one userItemDao.
        userItemDao().deleteAllPhoneContacts();
        userItemDao().deleteAllOiiUsers();

        stickerPackDao().deleteAll();
        stickerDao().deleteAll();

        messageDao().deleteAll();
        blockedUsernameDao().deleteAll();
    }
}
