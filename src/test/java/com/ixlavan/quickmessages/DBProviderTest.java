/*
 * Checks the provider through the application's ContentResolver: rows come back in the order they
 * were added, after the seeded default, and an update or delete by exact text touches one row
 * each.
 */
package com.ixlavan.quickmessages;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBProviderTest {

    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    ContentValues message(String text) {
        ContentValues values = new ContentValues();
        values.put("quick_message", text);
        return values;
    }

    /**
     * Reads column 0, the only column in the projection, with no sort order, so the expected lists
     * rely on insertion order.
     */
    List<String> messages() {
        List<String> messages = new ArrayList<>();
        Cursor cursor = resolver.query(DBProvider.CONTENT_URI, new String[]{"quick_message"}, null, null, null);
        while (cursor.moveToNext())
            messages.add(cursor.getString(0));
        cursor.close();
        return messages;
    }

    @Test
    public void quickMessagesComeBackInTheOrderStoredAndCanBeChangedAndDeleted() {
        resolver.insert(DBProvider.CONTENT_URI, message("In a meeting"));
        resolver.insert(DBProvider.CONTENT_URI, message("Driving"));
        // The default reply comes first because the helper inserts it when the database is
        // created.
        assertEquals(Arrays.asList("Busy right now, I will call you back", "In a meeting", "Driving"), messages());

        // Update and delete return the number of rows matched; each text occurs once, so both give
        // 1.
        assertEquals(1, resolver.update(DBProvider.CONTENT_URI, message("At the gym"), "quick_message = ?", new String[]{"Driving"}));
        assertEquals(1, resolver.delete(DBProvider.CONTENT_URI, "quick_message = ?", new String[]{"In a meeting"}));
        assertEquals(Arrays.asList("Busy right now, I will call you back", "At the gym"), messages());
    }
}
