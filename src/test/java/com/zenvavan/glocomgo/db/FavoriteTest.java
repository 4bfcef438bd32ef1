/*
 * Checks Favorite storage through App.dbHelper. Id "7" is inserted twice and "9" once, then "9" is
 * deleted, and getAll must return a single Long, 7.
 */
package com.zenvavan.glocomgo.db;

import static org.junit.Assert.assertEquals;

import com.zenvavan.glocomgo.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {

    @Test
    public void contactsAreAddedOnceAndRemoved() {
        Favorite.insert(new Favorite("7"), App.dbHelper.getWritableDatabase());
        // This repeated insert is the duplicate case; the final assertion expects it to leave no
        // second row.
        Favorite.insert(new Favorite("7"), App.dbHelper.getWritableDatabase());
        Favorite.insert(new Favorite("9"), App.dbHelper.getWritableDatabase());
        Favorite.delete("9", App.dbHelper.getReadableDatabase());

        assertEquals(Arrays.asList(7L), Favorite.getAll(App.dbHelper.getReadableDatabase()));
    }
}
