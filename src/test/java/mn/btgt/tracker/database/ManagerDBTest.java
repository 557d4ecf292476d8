/*
 * Tests ManagerDB's shop query and plan lookups against the Robolectric app's database: the order
 * and id filter of getAllShops, and plans stored, replaced and looked up by id and by name.
 */
package mn.btgt.tracker.database;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mn.btgt.tracker.TrackerTestBase;

public class ManagerDBTest extends TrackerTestBase {
    private final ManagerDB db = new ManagerDB(app);

    private static Shop shop(int id, String name, int order) {
        Shop shop = new Shop();
        shop.set_id(id);
        shop.set_name(name);
        shop.set_order_seq(order);
        return shop;
    }

    private List<String> names(String filter) {
        List<String> names = new ArrayList<>();
        for (Shop shop : db.getAllShops(filter)) names.add(shop.get_name());
        return names;
    }

    @Test
    public void getAllShopsFiltersByIdsAndOrdersBySequenceThenName() {
        // Expected order: order_seq ascending (c at 0; A and a2 at 1; b at 2), with name breaking
        // the tie between A and a2.
        db.addShopMulti(Arrays.asList(shop(1, "b", 2), shop(2, "a2", 1), shop(3, "A", 1), shop(4, "c", 0)));

        assertEquals(Arrays.asList("c", "A", "a2", "b"), names(""));
        // The filter is a comma-separated id list with spaces allowed; results keep the sequence
        // order, not the order of the ids in the filter.
        assertEquals(Arrays.asList("a2", "b"), names("2, 1"));
    }

    @Test
    public void plansAreFoundByNameAndIdAndReplacedById() {
        ShopPlan plan = new ShopPlan();
        plan.set_id(7);
        plan.set_name("North");
        plan.set_shops("1,2");
        db.addPlanMulti(Arrays.asList(plan));
        plan.set_name("North-East");
        // Adding id 7 again replaces the plan, so one entry remains, now named North-East.
        db.addPlanMulti(Arrays.asList(plan));

        assertEquals(Arrays.asList("-Бүгд-", "North-East"), Arrays.asList(db.getPlanNames()));
        assertEquals(7, db.getPlanIdByName("North-East"));
        assertEquals("North-East", db.getPlanNamebyID(7));
        assertEquals("1,2", db.getPlanShopIDS(7));
        // An unknown plan id yields an empty string.
        assertEquals("", db.getPlanShopIDS(8));
    }
}
