/*
 * Tests the contact filter storage against a contacts provider serving the single contact Ann, id
 * 7. Filter levels are kept per contact and data type, and each increment steps the level and
 * returns it. Lookups by name, number or id return that level with the contact's details. A fresh
 * singleton rebuilt with fresh reloads the levels from SQLite, so the tests can check persistence
 * and the pruning of contacts the provider no longer knows.
 */
package app.contactfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ContactFilterStorageTest {
    private ContactFilterStorage storage;

    @Before
    public void setUp() {
        // The provider must answer before loading, because loading drops filters of contacts it
        // cannot find.
        ContactsStandIn.register();
        storage = fresh();
    }

    /** A new process: the singleton is built again and loads its tables in the background. */
    static ContactFilterStorage fresh() {
        ReflectionHelpers.setStaticField(ContactFilterStorage.class, "instance", null);
        assertTrue(ContactFilterStorage.initialize(RuntimeEnvironment.getApplication()));
        // Blocks until the background load has filled the tables, so the asserts see loaded data.
        return ContactFilterStorage.waitForInstance();
    }

    @Test
    public void storesALevelPerDataTypeAndFindsTheContactByNameNumberOrId() {
        assertEquals(1, storage.incrementFilter(7, "key7", 2));
        assertEquals(2, storage.incrementFilter(7, "key7", 2));

        ContactInfo byName = storage.lookupContactByName("Ann", 2);
        assertEquals(2, byName.filter);
        assertEquals(ContactsStandIn.PHOTO, byName.photoUri);
        ContactInfo byNumber = storage.lookupContactByNumber("555", 2);
        assertEquals(2, byNumber.filter);
        assertEquals("Ann", byNumber.name);
        assertEquals(7, byNumber.contactId);
        assertEquals(2, storage.lookupContactById(7, 2).filter);
        // Levels are per data type, so data type 1 has none for Ann.
        assertEquals(0, storage.lookupContactByName("Ann", 1).filter);
        // An unknown name still yields a ContactInfo, with filter 0.
        assertEquals(0, storage.lookupContactByName("Bob", 2).filter);
        // The increments marked data type 2 as changed.
        assertTrue(storage.takeDirtyFlag(2));

        // kept in SQLite: a new instance loads it again
        assertEquals(2, fresh().getFilterValue(7, 2));
    }

    @Test
    public void aThirdIncrementRemovesTheFilter() {
        storage.incrementFilter(7, "key7", 4);
        storage.incrementFilter(7, "key7", 4);
        // The third increment wraps to 0 and deletes the entry, which a reload confirms.
        assertEquals(0, storage.incrementFilter(7, "key7", 4));
        assertEquals(0, fresh().getFilterValue(7, 4));
    }

    @Test
    public void loadingDropsFiltersOfContactsThatNoLongerExist() {
        storage.incrementFilter(7, "key7", 0);
        // Contact 99 is unknown to the provider, yet the increment still stores it; only loading
        // drops it.
        assertEquals(1, storage.incrementFilter(99, "gone", 0));
        ContactFilterStorage reloaded = fresh();
        assertEquals(1, reloaded.getFilterValue(7, 0));
        assertEquals(0, reloaded.getFilterValue(99, 0));
    }
}
