/*
 * Room entity whose username primary key makes a second save for the same username overwrite the
 * row, since the DAO inserts with REPLACE. The constructor fills all four columns, and each getter
 * returns its public field.
 */
package com.jalrilin.ducommcore.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Name and pictures of an app user as last heard from the server, keyed by username.
 */
@Entity
public class OiiUserTemp {
    @PrimaryKey
    @NonNull
    public String username;
    /**
     * Only username is declared non-null; the other three columns may hold null.
     */
    public String oiiName;
    public String ppLarge;
    public String ppSmall;

    public OiiUserTemp(String username, String oiiName, String ppLarge, String ppSmall) {
        this.username = username;
        this.oiiName = oiiName;
        this.ppLarge = ppLarge;
        this.ppSmall = ppSmall;
    }

    public String getUsername() {
        return username;
    }

    public String getOiiName() {
        return oiiName;
    }

    public String getPpLarge() {
        return ppLarge;
    }

    public String getPpSmall() {
        return ppSmall;
    }
}
