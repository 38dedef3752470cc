/*
 * Runs a modal shop and inventory screen: a six-row main menu leads to item grids for listing,
 * exchanging, buying, selling and browsing the party's items, plus a forging flow and a quantity
 * picker. The field screen selects both the key branch in handleKey and the painter in paint, and
 * browseState says whether keys move along the category row (0) or inside the item grid (1). Each
 * load method fills listIds with the category of every template that passes a filter, resets the
 * cursors, then switches screen. Buying, selling, healing, discarding and forging run in two
 * passes: the first press raises a confirm prompt, and the second, seen through
 * GameScreen.confirmPending, commits. The forge flow snapshots the browse cursors before replacing
 * them and restores them when the player backs out.
 */
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * One instance lives in game.shopMenu while the shop is open; closeShop clears that reference. All
 * key input goes through handleKey and all drawing through paint, and both read the same cursor
 * fields.
 */
public final class ShopMenu {
    /**
     * Source of equipSlots, party, souls, the current unit and the drawing helpers. Money is not
     * kept here but in the static GameScreen counters.
     */
    private GameScreen game;
    private GameCanvas canvas;
    /**
     * Cursor of the six-row main menu (0..5), and also of the action popup, where it indexes
     * menuItems. While game.activeAnim is set, the load methods preload it from equipSlots.
     */
    private int menuIndex = 0;
    /**
     * Category ids shown in the category row, one per template that passed the last filter.
     * paintItemPanel uses each value as an index into a six-name array, so every value must be
     * 0..5 on the screens that draw it.
     */
    private int[] listIds = null;
    private int categoryIndex;
    /**
     * 0 means keys move along the category row, 1 means keys move inside the item grid. The back
     * handlers also step a value of 2 down to 1.
     */
    int browseState;
    /**
     * Linear grid position: row = itemIndex / columns and column = itemIndex % columns, so with 6
     * columns index 14 is row 2, column 2.
     */
    int itemIndex;
    /**
     * Selects the active mode: 0 main menu, 1, 2 and 10 catalogue grids, 4 sell grid, 5 inventory
     * grid, 6 item action popup, 8 forge material grid, 9 forge action popup, 11 quantity picker.
     */
    private int screen;
    private String[] menuItems = null;
    ItemTable selectedItem = null;
    /**
     * Wrapped description of the focused cell, built lazily by paintItemPanel. Every cursor move
     * sets it to null so the next paint rebuilds it.
     */
    String[] descText = null;
    /**
     * savedScreen through savedMenuItems form the snapshot taken by openCraftMenu. listIds is not
     * part of it; the restore paths rebuild it with loadCategories.
     */
    private int savedScreen;
    private int savedItemIndex;
    private int savedCategoryIndex;
    /**
     * Item the forge flow started from. It is stored into the chosen material's attachments and
     * then consumed when forging completes.
     */
    private ItemTable craftTarget;
    private int savedBrowseState;
    private String[] savedMenuItems;
    /**
     * Grid width in cells; vertical moves step itemIndex by this amount and paint lays out this
     * many columns.
     */
    private byte columns = 6;
    /**
     * Quantity picker digits, hundreds first, each 0..9, so the composed amount is at most 999.
     */
    private byte[] digits = {0, 0, 0};
    /**
     * Index into digits of the digit being edited; 2 is the ones digit.
     */
    private byte digitCursor;

    /**
     * Starts on the main menu with its first row highlighted.
     */
    public ShopMenu(GameScreen game, GameCanvas gameCanvas, int n) {
        this.game = game;
        this.canvas = gameCanvas;
        this.screen = 0;
        this.menuIndex = 0;
    }

    /**
     * Closes the action popup. From the forge popup (9) it goes back to the material grid and
     * keeps selectedItem, because that grid derives its material kind from selectedItem. From any
     * other screen it goes back to the inventory grid (5) and drops the selection.
     */
    final void returnToList() {
        this.menuItems = null;
        if (this.screen == 9) {
            this.screen = 8;
        } else {
            this.screen = 5;
            this.selectedItem = null;
        }
    }

    /**
     * Fills the inventory category row and switches to screen 5 with focus on the row. While
     * game.activeAnim is set, the row holds only the first template's category and the cursor is
     * restored from slot 2 of the current type's equipSlots row, which the inventory confirm
     * handler writes.
     */
    final void loadCategories() {
        if (this.game.activeAnim != null) {
            this.menuIndex = this.game.equipSlots[this.game.current.typeId][2];
            // A length of 1 makes the loop below read only templates[0], so at least one template
            // must exist.
            this.listIds = new int[1];
        } else {
            this.menuIndex = 0;
            this.listIds = new int[ItemTable.templates.length];
        }
        this.itemIndex = this.categoryIndex = 0;
        this.browseState = 0;
        for (int i = 0; i < this.listIds.length; i++) {
            this.listIds[i] = ItemTable.templates[i].category;
        }
        this.descText = null;
        this.screen = 5;
    }

    /**
     * Builds the sell screen (4) from every tradable template. The categories go through decimal
     * strings and back to ints; a category shared by two templates appears twice in the row.
     */
    private void loadSellItems() {
        // These chained assignments reset menuIndex, categoryIndex and itemIndex to 0.
        this.itemIndex = this.menuIndex = 0;
        this.itemIndex = this.categoryIndex = 0;
        this.browseState = 0;
        Vector vector = new Vector();
        for (int i = 0; i < ItemTable.templates.length; i++) {
            if (!ItemTable.templates[i].tradable) continue;
            vector.addElement("" + ItemTable.templates[i].category);
        }
        int n = vector.size();
        this.listIds = new int[n];
        for (int i = 0; i < n; i++) {
            this.listIds[i] = Integer.parseInt((String)vector.elementAt(i));
        }
        this.descText = null;
        this.screen = 4;
    }

    /**
     * Starts forging for selectedItem. It refuses with a dialog when bucket 1 is empty or when no
     * item matches the material kind; otherwise it lists the forgeable categories, snapshots the
     * browse state and opens the material grid (8) with focus already in the grid.
     */
    private void openCraftMenu() {
        int groupIndex = ItemTable.getGroupIndex(this.selectedItem.level, this.game);
        // The entry kind of the selected item decides the material list: kind % 3 is passed to
        // GameScreen.getItemsOfKind, so a kind of 4 looks in list 1. Screen 8 and paintItemPanel
        // repeat the same lookup.
        byte kind = ItemTable.templates[groupIndex].getEntry(this.selectedItem.level).kind;
        if (GameScreen.buckets[1].size() == 0) {
            GameScreen.showDialog("\u6ca1\u6709\u53ef\u4ee5\u953b\u9020\u7684\u7269\u54c1", null);
            return;
        }
        if (GameScreen.getItemsOfKind(kind % 3).size() == 0) {
            GameScreen.showDialog("\u6ca1\u6709\u53ef\u4ee5\u953b\u9020\u7684\u7269\u54c1", null);
            return;
        }
        Vector vector = new Vector();
        for (int i = 0; i < ItemTable.templates.length; i++) {
            if (!ItemTable.templates[i].forgeable) continue;
            vector.addElement("" + ItemTable.templates[i].category);
        }
        int n = vector.size();
        this.listIds = new int[n];
        for (int i = 0; i < n; i++) {
            this.listIds[i] = Integer.parseInt((String)vector.elementAt(i));
        }
        // The snapshot is taken only after both checks pass, so a refused forge leaves the cursors
        // unchanged. listIds was already replaced above and is not saved.
        this.savedScreen = this.screen;
        this.craftTarget = this.selectedItem;
        this.savedItemIndex = this.itemIndex;
        this.savedBrowseState = this.browseState;
        this.savedCategoryIndex = this.categoryIndex;
        this.savedMenuItems = this.menuItems;
        this.itemIndex = this.menuIndex = 0;
        this.itemIndex = this.categoryIndex = 0;
        // Focus starts in the grid because screen 8 ignores directional keys and back unless
        // browseState is 1.
        this.browseState = 1;
        this.descText = null;
        this.screen = 8;
    }

    /**
     * Builds the exchange screen (10) from templates that are both tradable and in the shop.
     * Screen 10 lists ids through ItemTable.getPositiveIds, while the other catalogue screens use
     * getVisibleIds.
     */
    private void loadExchangeItems() {
        this.itemIndex = this.menuIndex = 0;
        this.itemIndex = this.categoryIndex = 0;
        this.browseState = 0;
        Vector vector = new Vector();
        for (int i = 0; i < ItemTable.templates.length; i++) {
            if (!ItemTable.templates[i].tradable || !ItemTable.templates[i].inShop) continue;
            vector.addElement("" + ItemTable.templates[i].category);
        }
        int n = vector.size();
        this.listIds = new int[n];
        for (int i = 0; i < n; i++) {
            this.listIds[i] = Integer.parseInt((String)vector.elementAt(i));
        }
        this.descText = null;
        this.screen = 10;
    }

    /**
     * Builds the buy screen (2) from templates that are both buyable and in the shop. While
     * game.activeAnim is set, menuIndex comes from slot 3 of the current type's equipSlots row,
     * the slot that a confirmed purchase in handleListKey writes.
     */
    final void loadBuyItems() {
        if (this.game.activeAnim != null) {
            this.menuIndex = this.game.equipSlots[this.game.current.typeId][3];
        } else {
            this.menuIndex = 0;
        }
        this.itemIndex = this.categoryIndex = 0;
        this.browseState = 0;
        Vector vector = new Vector();
        for (int i = 0; i < ItemTable.templates.length; i++) {
            if (!ItemTable.templates[i].buyable || !ItemTable.templates[i].inShop) continue;
            vector.addElement("" + ItemTable.templates[i].category);
        }
        int n = vector.size();
        this.listIds = new int[n];
        for (int i = 0; i < n; i++) {
            this.listIds[i] = Integer.parseInt((String)vector.elementAt(i));
        }
        this.descText = null;
        this.screen = 2;
    }

    /**
     * Opens the same buy screen (2) as loadBuyItems but with a wider filter: every template in the
     * shop, buyable or not.
     */
    final void loadUsableItems() {
        this.itemIndex = this.menuIndex = 0;
        this.itemIndex = this.categoryIndex = 0;
        this.browseState = 0;
        Vector vector = new Vector();
        for (int i = 0; i < ItemTable.templates.length; i++) {
            if (!ItemTable.templates[i].inShop) continue;
            vector.addElement("" + ItemTable.templates[i].category);
        }
        int n = vector.size();
        this.listIds = new int[n];
        for (int i = 0; i < n; i++) {
            this.listIds[i] = Integer.parseInt((String)vector.elementAt(i));
        }
        this.descText = null;
        this.screen = 2;
    }

    /**
     * Handles screen 0. The cursor wraps around the six rows: moving down from row 5 gives 6,
     * which resets to 0, and moving up from row 0 gives -1, which becomes 5. Confirm keys act on
     * the highlighted row, and -7 leaves the shop.
     */
    private void handleMainKey(int key) {
        switch (key) {
            case -7: {
                this.closeShop();
                break;
            }
            case -2:
            case 56: {
                ++this.menuIndex;
                if (this.menuIndex < 6) break;
                this.menuIndex = 0;
                break;
            }
            case -1:
            case 50: {
                --this.menuIndex;
                if (this.menuIndex >= 0) break;
                this.menuIndex = 5;
                break;
            }
            case -6:
            case -5:
            case 53: {
                switch (this.menuIndex) {
                    case 0: {
                        // Row 0 builds the same tradable-and-in-shop category list as
                        // loadExchangeItems, but opens screen 1, which handleListKey serves
                        // through getVisibleIds instead of getPositiveIds.
                        this.itemIndex = this.menuIndex = 0;
                        this.itemIndex = this.categoryIndex = 0;
                        this.browseState = 0;
                        Vector vector = new Vector();
                        int n = 0;
                        while (n < ItemTable.templates.length) {
                            if (ItemTable.templates[n].tradable && ItemTable.templates[n].inShop) {
                                vector.addElement("" + ItemTable.templates[n].category);
                            }
                            ++n;
                        }
                        n = vector.size();
                        this.listIds = new int[n];
                        for (int i = 0; i < n; ++i) {
                            this.listIds[i] = Integer.parseInt((String)vector.elementAt(i));
                        }
                        this.descText = null;
                        this.screen = 1;
                        break;
                    }
                    case 1: {
                        this.loadExchangeItems();
                        break;
                    }
                    case 2: {
                        this.loadBuyItems();
                        break;
                    }
                    case 3: {
                        this.loadSellItems();
                        break;
                    }
                    case 5: {
                        this.closeShop();
                        break;
                    }
                    case 4: {
                        // Row 4 heals the party for 200 silver in two passes: the first press only
                        // raises the prompt, and the second finds confirmPending set and goes on
                        // to charge.
                        if (!GameScreen.confirmPending) {
                            GameScreen.enterScene("队伍生命全部恢复，收费200银两，是否确定");
                            break;
                        }
                        GameScreen.confirmPending = false;
                        // GameScreen.lastTime holds the silver balance here. With a balance of 150
                        // the subtraction gives -50, so nothing is charged and the shortage paths
                        // below run.
                        long balance = GameScreen.lastTime;
                        if ((balance -= 200L) >= 0L) {
                            GameScreen.lastTime = balance;
                            this.game.refreshUnits();
                            GameScreen.showDialog("队伍已经恢复到最佳状态", null);
                            GameScreen.confirmed = true;
                            break;
                        }
                        // When the balance is short and the canvas is unlocked,
                        // PromoMenu.exchangeSilver is called. Otherwise the shortage dialog
                        // appears only if purchaseCount is at most 0 and the stored record keyed
                        // by that count is missing or not "true"; in every other case
                        // exchangeSilver is called as well.
                        if (this.canvas.unlocked) {
                            PromoMenu.exchangeSilver(this.game);
                            GameScreen.confirmed = true;
                            break;
                        }
                        int n3 = PromoMenu.purchaseCount;
                        String string = GameUtil.readRecordString(GameCanvas.prefix + "jqid" + n3);
                        if (n3 <= 0 && (string == null || !string.equals("true"))) {
                            GameScreen.showDialog("金钱不足", null);
                            GameScreen.confirmed = true;
                            break;
                        }
                        PromoMenu.exchangeSilver(this.game);
                        GameScreen.confirmed = true;
                    }
                }
                break;
            }
        }
    }

    /**
     * Key handler for the catalogue grids (screens 1, 2 and 10). Cells are template ids from
     * getPositiveIds on screen 10 and from getVisibleIds otherwise, looked up again on every key
     * press for the focused category. Confirm in the grid buys the focused id in two passes.
     */
    private void handleListKey(int key) {
        // Clears the held key state before acting, so a single press is handled once.
        GameScreen.clearKeyState();
        switch (key) {
            case -7: {
                // Back from the category row leaves the grid. On screen 8 it restores the forge
                // snapshot after loadCategories rebuilds the category row; on the other screens it
                // resumes the game.
                if (this.browseState == 0) {
                    if (this.screen == 8) {
                        this.loadCategories();
                        this.screen = this.savedScreen;
                        this.itemIndex = this.savedItemIndex;
                        this.categoryIndex = this.savedCategoryIndex;
                        this.browseState = this.savedBrowseState;
                        this.selectedItem = this.craftTarget;
                        return;
                    }
                    GameScreen.resumeGame();
                    this.menuIndex = 0;
                    return;
                }
                if (this.browseState != 1) break;
                this.browseState = 0;
                this.itemIndex = 0;
                this.descText = null;
                break;
            }
            case -1:
            case 50: {
                // In the category row, up moves left and wraps: from index 0 it jumps to the last
                // category. Left, further down, clamps at 0 instead.
                if (this.browseState == 0) {
                    --this.categoryIndex;
                    if (this.categoryIndex >= 0) break;
                    this.categoryIndex = this.listIds.length - 1;
                    break;
                }
                if (this.browseState != 1) break;
                this.descText = null;
                int[] ids = this.screen == 10 ? ItemTable.getPositiveIds(this.listIds[this.categoryIndex]) : ItemTable.getVisibleIds(this.listIds[this.categoryIndex]);
                if (ids == null) break;
                // Up in the grid moves one row back and clamps at the first cell: from 8 it goes
                // to 2, and from 3 it goes to -3, which becomes 0.
                this.itemIndex -= this.columns;
                if (this.itemIndex >= 0) break;
                this.itemIndex = 0;
                break;
            }
            case -2:
            case 56: {
                if (this.browseState == 0) {
                    // Entering the grid requires at least one id in the focused category; an empty
                    // category keeps focus on the row. The array is dereferenced without a null
                    // check here, unlike in the grid branches.
                    int[] ids = this.screen == 10 ? ItemTable.getPositiveIds(this.listIds[this.categoryIndex]) : ItemTable.getVisibleIds(this.listIds[this.categoryIndex]);
                    if (ids.length == 0) {
                        return;
                    }
                    this.browseState = 1;
                    this.itemIndex = 0;
                    return;
                }
                if (this.browseState != 1) break;
                this.descText = null;
                int[] ids = this.screen == 10 ? ItemTable.getPositiveIds(this.listIds[this.categoryIndex]) : ItemTable.getVisibleIds(this.listIds[this.categoryIndex]);
                if (ids == null) break;
                // Down moves one row forward and clamps at the last cell: with 10 ids, index 7
                // gives 13, which becomes 9.
                this.itemIndex += this.columns;
                if (this.itemIndex < ids.length) break;
                this.itemIndex = ids.length - 1;
                break;
            }
            case -3:
            case 52: {
                if (this.browseState == 0) {
                    --this.categoryIndex;
                    if (this.categoryIndex >= 0) break;
                    this.categoryIndex = 0;
                    break;
                }
                if (this.browseState != 1) break;
                this.descText = null;
                int[] ids = this.screen == 10 ? ItemTable.getPositiveIds(this.listIds[this.categoryIndex]) : ItemTable.getVisibleIds(this.listIds[this.categoryIndex]);
                if (ids == null) break;
                --this.itemIndex;
                if (this.itemIndex >= 0) break;
                this.itemIndex = 0;
                break;
            }
            case -4:
            case 54: {
                if (this.browseState == 0) {
                    ++this.categoryIndex;
                    if (this.categoryIndex < this.listIds.length) break;
                    this.categoryIndex = this.listIds.length - 1;
                    break;
                }
                if (this.browseState != 1) break;
                this.descText = null;
                int[] ids = this.screen == 10 ? ItemTable.getPositiveIds(this.listIds[this.categoryIndex]) : ItemTable.getVisibleIds(this.listIds[this.categoryIndex]);
                if (ids == null) break;
                // Right in the grid wraps: stepping past the last id returns to index 0.
                ++this.itemIndex;
                if (this.itemIndex < ids.length) break;
                this.itemIndex = 0;
                break;
            }
            case -6:
            case -5:
            case 53: {
                if (this.browseState == 0) {
                    int[] ids = this.screen == 10 ? ItemTable.getPositiveIds(this.listIds[this.categoryIndex]) : ItemTable.getVisibleIds(this.listIds[this.categoryIndex]);
                    if (ids.length == 0) {
                        return;
                    }
                    this.browseState = 1;
                    this.itemIndex = 0;
                    return;
                }
                if (this.browseState != 1) break;
                int[] ids = this.screen == 10 ? ItemTable.getPositiveIds(this.listIds[this.categoryIndex]) : ItemTable.getVisibleIds(this.listIds[this.categoryIndex]);
                if (ids == null) break;
                // While game.activeAnim is set, the cursor is stored in slot 3 of the current
                // type's equipSlots row, where loadBuyItems reads it back. The cast limits the
                // stored value to a byte.
                if (this.game.activeAnim != null) {
                    this.game.equipSlots[this.game.current.typeId][3] = (byte)this.itemIndex;
                }
                int id = ids[this.itemIndex];
                if (!GameScreen.confirmPending) {
                    // A positive soul price from getSilverPrice makes the item cost souls;
                    // otherwise the value from getDurability is the silver price. Both the prompt
                    // and the payment step below use this rule.
                    if (ItemTable.getSilverPrice(id, this.game) > 0) {
                        GameScreen.enterScene("是否确定兑换 " + ItemTable.getName(null, id, this.game) + " ? 需要 " + ItemTable.getSilverPrice(id, this.game) + " 枚三界之魂");
                        return;
                    }
                    GameScreen.enterScene("是否确定购买 " + ItemTable.getName(null, id, this.game) + " ? 价格 " + ItemTable.getDurability(id, this.game) + " 银两");
                    return;
                }
                GameScreen.confirmPending = false;
                if (ItemTable.getSilverPrice(id, this.game) > 0) {
                    int souls = ItemTable.getSilverPrice(id, this.game);
                    // With 5 souls and a cost of 8 the check gives -3, so a shortage dialog opens
                    // and nothing is spent.
                    if (this.game.souls - souls < 0) {
                        GameScreen.openDialog("三界之魂不足", null);
                        return;
                    }
                    this.game.souls -= souls;
                } else {
                    int price = ItemTable.getDurability(id, this.game);
                    // A short silver balance takes the same unlocked and purchase-count paths as
                    // healing, but without setting GameScreen.confirmed, and returns without
                    // buying.
                    if (GameScreen.lastTime - (long)price < 0L) {
                        if (this.canvas.unlocked) {
                            PromoMenu.exchangeSilver(this.game);
                            return;
                        }
                        int count = PromoMenu.purchaseCount;
                        String string = GameUtil.readRecordString(GameCanvas.prefix + "jqid" + count);
                        if (count <= 0 && (string == null || !string.equals("true"))) {
                            GameScreen.showDialog("金钱不足", null);
                            return;
                        }
                        PromoMenu.exchangeSilver(this.game);
                        return;
                    }
                    GameScreen.lastTime -= (long)price;
                }
                // The item is created through game.getItem with the value from ItemTable.getPrice
                // and added to the party's items only after payment succeeds.
                ItemTable item = this.game.getItem(id, ItemTable.getPrice(id, this.game));
                this.game.addItem(item);
                GameScreen.openDialog("购买成功！已经放入行囊", null);
                break;
            }
        }
    }

    /**
     * Sale price is half the getDurability value, rounded down, with a floor of 10: 35 gives 17,
     * and 15 gives 7, which is raised to 10.
     */
    private int getSellPrice(ItemTable item) {
        int price = ItemTable.getDurability(item.level, this.game);
        if ((price /= 2) < 10) {
            price = 10;
        }
        return price;
    }

    /**
     * Takes one unit of the item out of its group's vector and returns that vector's size
     * afterwards. Quest items and items whose category name contains the fixed marker text are
     * stacks: their count drops by one and the entry stays while the count is above 0. Anything
     * else is removed outright. A stack of 3 becomes 2 and stays listed; a stack of 1 becomes 0
     * and is removed.
     */
    private int removeItemCount(ItemTable item) {
        int groupIndex = ItemTable.getGroupIndex(item.level, this.game);
        Vector vector = GameScreen.getVector(groupIndex);
        if (ItemTable.isQuestItem(item.level, this.game) || ItemTable.getCategoryName(groupIndex).indexOf("\u6742\u9879") != -1) {
            if (--item.count > 0) {
                return vector.size();
            }
        }
        vector.removeElement(item);
        return vector.size();
    }

    /**
     * Dispatches a key to the active screen. Catalogue screens go to handleListKey, while the sell
     * grid, inventory grid, action popups, forge grid and quantity picker are handled inline
     * below.
     */
    final void handleKey(int key) {
        switch (this.screen) {
            case 0: {
                this.handleMainKey(key);
                break;
            }
            case 1:
            case 10: {
                this.handleListKey(key);
                break;
            }
            case 2: {
                this.handleListKey(key);
                break;
            }
            case 4: {
                // Screen 4 is the sell grid over the party's items, grouped by the categories
                // loadSellItems chose.
                GameScreen.clearKeyState();
                switch (key) {
                    // Back steps out one level: from the grid to the category row, and from the
                    // row to the main menu with its cursor reset.
                    case -7: {
                        if (this.browseState == 0) {
                            this.screen = 0;
                            this.menuIndex = 0;
                            return;
                        }
                        if (this.browseState == 1) {
                            this.browseState = 0;
                            this.itemIndex = 0;
                            this.descText = null;
                            return;
                        }
                        if (this.browseState == 2) {
                            this.browseState = 1;
                        }
                        return;
                    }
                    case -2:
                    case 56: {
                        if (this.browseState == 0) {
                            // Focus enters the grid only when the focused category's vector exists
                            // and is non-empty.
                            int category = this.listIds[this.categoryIndex];
                            Vector vector = GameScreen.getVector(category);
                            if (vector == null || vector.size() <= 0) break;
                            this.browseState = 1;
                            this.itemIndex = 0;
                            break;
                        }
                        if (this.browseState != 1) break;
                        this.descText = null;
                        Vector vector = GameScreen.getVector(this.listIds[this.categoryIndex]);
                        if (vector == null) break;
                        int size = vector.size();
                        if (size <= 0) break;
                        this.itemIndex += this.columns;
                        if (this.itemIndex < size) break;
                        this.itemIndex = size - 1;
                        break;
                    }
                    case -3:
                    case -1:
                    case 50:
                    case 52: {
                        // On this screen up and left both move left in the category row and clamp
                        // at 0 without wrapping.
                        if (this.browseState == 0) {
                            --this.categoryIndex;
                            if (this.categoryIndex >= 0) break;
                            this.categoryIndex = 0;
                            break;
                        }
                        if (this.browseState != 1) break;
                        this.descText = null;
                        Vector vector = GameScreen.getVector(this.listIds[this.categoryIndex]);
                        if (vector == null) break;
                        int size = vector.size();
                        if (size <= 0) break;
                        // Left moves one cell back, up one full row.
                        this.itemIndex -= (key == -3 || key == 52) ? 1 : this.columns;
                        if (this.itemIndex >= 0) break;
                        this.itemIndex = 0;
                        break;
                    }
                    case -4:
                    case 54: {
                        if (this.browseState == 0) {
                            ++this.categoryIndex;
                            // Right clamps at the last category in the row and at the last item in
                            // the grid; it never wraps here.
                            if (this.categoryIndex < this.listIds.length) break;
                            this.categoryIndex = this.listIds.length - 1;
                            break;
                        }
                        if (this.browseState != 1) break;
                        this.descText = null;
                        Vector vector = GameScreen.getVector(this.listIds[this.categoryIndex]);
                        if (vector == null) break;
                        int size = vector.size();
                        if (size <= 0) break;
                        ++this.itemIndex;
                        if (this.itemIndex < size) break;
                        this.itemIndex = size - 1;
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        if (this.browseState == 0) {
                            int category = this.listIds[this.categoryIndex];
                            Vector vector = GameScreen.getVector(category);
                            if (vector == null || vector.size() <= 0) break;
                            this.browseState = 1;
                            this.itemIndex = 0;
                            break;
                        }
                        if (this.browseState != 1) break;
                        int category = this.listIds[this.categoryIndex];
                        // Items in categories 8, 9 and 10 are refused before any prompt appears.
                        if (category == 10 || category == 9 || category == 8) {
                            GameScreen.showDialog("此道具不能出售", null);
                            return;
                        }
                        Vector vector = GameScreen.getVector(category);
                        ItemTable item = (ItemTable)vector.elementAt(this.itemIndex);
                        // The price is computed before the prompt, so the amount shown matches the
                        // amount credited.
                        int price = this.getSellPrice(item);
                        if (!GameScreen.confirmPending) {
                            GameScreen.enterScene("是否确定出售 " + ItemTable.getName(item, item.level, this.game) + " " + price + "?");
                            return;
                        }
                        GameScreen.confirmPending = false;
                        // Each sale credits both GameScreen.lastTime and GameScreen.startTime.
                        GameScreen.lastTime += price;
                        GameScreen.startTime += price;
                        // After a stack decrement the entry is still in the vector, so the check
                        // below leaves the cursor where it is.
                        this.removeItemCount(item);
                        // The cursor steps back only when the entry left the list. The result
                        // dialog is shown only when the list emptied and focus went back to the
                        // category row.
                        if (!vector.contains(item)) --this.itemIndex;
                        // Selling the entry at index 0 when it leaves the list gives -1, which
                        // sends focus to the category row and shows the credit dialog. Selling an
                        // entry at index 3 that leaves the list moves the cursor to 2 with no
                        // dialog.
                        if (this.itemIndex < 0) {
                            this.browseState = 0;
                            this.itemIndex = 0;
                            GameScreen.openDialog("银两增加 " + price, null);
                        }
                        this.descText = null;
                        break;
                    }
                }
                break;
            }
            // Screen 5 browses the party's inventory. Confirm on an item opens its action popup on
            // screen 6.
            case 5: {
                switch (key) {
                    case -1:
                    case 50: {
                        // Up does nothing while focus is on the category row; it only moves within
                        // the grid, clamped at 0.
                        if (this.browseState != 1) break;
                        this.descText = null;
                        Vector vector = GameScreen.getVector(this.listIds[this.categoryIndex]);
                        if (vector == null) break;
                        int size = vector.size();
                        if (size <= 0) break;
                        this.itemIndex -= this.columns;
                        if (this.itemIndex >= 0) break;
                        this.itemIndex = 0;
                        break;
                    }
                    case -2:
                    case 56: {
                        if (this.browseState == 0) {
                            int category = this.listIds[this.categoryIndex];
                            Vector vector = GameScreen.getVector(category);
                            if (vector == null || vector.size() <= 0) break;
                            this.browseState = 1;
                            this.itemIndex = 0;
                            break;
                        }
                        if (this.browseState != 1) break;
                        this.descText = null;
                        Vector vector = GameScreen.getVector(this.listIds[this.categoryIndex]);
                        if (vector == null) break;
                        int size = vector.size();
                        if (size <= 0) break;
                        this.itemIndex += this.columns;
                        if (this.itemIndex < size) break;
                        this.itemIndex = size - 1;
                        break;
                    }
                    case -3:
                    case 52: {
                        if (this.browseState == 0) {
                            // While game.activeAnim is set the category row is locked, matching
                            // the single category loadCategories builds in that case.
                            if (this.game.activeAnim != null) break;
                            --this.categoryIndex;
                            if (this.categoryIndex < 0) {
                                this.categoryIndex = 0;
                            }
                            // Cached icons are released after each category change, so the next
                            // paint loads the icons of the new category.
                            ItemTable.releaseImages();
                            break;
                        }
                        if (this.browseState != 1) break;
                        this.descText = null;
                        Vector vector = GameScreen.getVector(this.listIds[this.categoryIndex]);
                        if (vector == null) break;
                        int size = vector.size();
                        if (size <= 0) break;
                        --this.itemIndex;
                        if (this.itemIndex >= 0) break;
                        // Unlike the other grids, left on screen 5 wraps from the first item to
                        // the last.
                        this.itemIndex = size - 1;
                        break;
                    }
                    case -7: {
                        // Back is ignored while game.activeDialog is set, so a pending dialog is
                        // not bypassed.
                        if (this.game.activeDialog != null) break;
                        if (this.browseState == 0) {
                            this.closeShop();
                            this.menuIndex = 0;
                            break;
                        }
                        if (this.browseState == 1) {
                            this.browseState = 0;
                            this.itemIndex = 0;
                            this.descText = null;
                            break;
                        }
                        if (this.browseState != 2) break;
                        this.browseState = 1;
                        break;
                    }
                    case -4:
                    case 54: {
                        if (this.browseState == 0) {
                            if (this.game.activeAnim != null) break;
                            ++this.categoryIndex;
                            if (this.categoryIndex >= this.listIds.length) {
                                this.categoryIndex = this.listIds.length - 1;
                            }
                            ItemTable.releaseImages();
                            break;
                        }
                        if (this.browseState != 1) break;
                        this.descText = null;
                        Vector vector = GameScreen.getVector(this.listIds[this.categoryIndex]);
                        if (vector == null) break;
                        int size = vector.size();
                        if (size <= 0) break;
                        ++this.itemIndex;
                        if (this.itemIndex < size) break;
                        this.itemIndex = 0;
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        if (this.browseState == 0) {
                            int category = this.listIds[this.categoryIndex];
                            Vector vector = GameScreen.getVector(category);
                            if (vector == null || vector.size() <= 0) break;
                            this.browseState = 1;
                            this.itemIndex = 0;
                            break;
                        }
                        if (this.browseState != 1) break;
                        int category = this.listIds[this.categoryIndex];
                        Vector vector = GameScreen.getVector(category);
                        ItemTable item = (ItemTable)vector.elementAt(this.itemIndex);
                        if (this.game.activeAnim != null) {
                            // While game.activeAnim is set, the grid cursor is stored in slot 2 of
                            // the current type's equipSlots row, which loadCategories reads.
                            this.game.equipSlots[this.game.current.typeId][2] = (byte)this.itemIndex;
                        }
                        // build the action menu for the chosen item
                        this.menuItems = null;
                        this.selectedItem = item;
                        // Options are added in a fixed order, and the popup handler matches them
                        // by exact text, so the strings here must stay identical there. A
                        // forgeable, sellable item gets three entries: forge, sell, cancel.
                        Vector options = new Vector();
                        // Items at level 403 also get a first option, which the popup handler
                        // sends to game.showTips.
                        if (item.level == 403) {
                            options.addElement("召唤伙伴");
                        }
                        // Forging takes precedence: a forgeable quest item gets the forge option,
                        // not the give-or-use option.
                        if (ItemTable.canForge(item.level, this.game)) {
                            options.addElement("锻造装备");
                        } else if (ItemTable.isQuestItem(item.level, this.game)) {
                            options.addElement("给予使用");
                        }
                        if (ItemTable.isSellable(item.level, this.game)) {
                            options.addElement("卖出");
                        }
                        options.addElement("取消");
                        this.menuItems = new String[options.size()];
                        options.copyInto(this.menuItems);
                        options.removeAllElements();
                        this.menuIndex = 0;
                        // The first party member becomes game.activeUnit when the party is not
                        // empty.
                        if (this.game.party.size() > 0) {
                            this.game.activeUnit = (BattleUnit)this.game.party.elementAt(0);
                        }
                        this.screen = 6;
                        this.descText = null;
                        break;
                    }
                }
                break;
            }
            // Screens 6 and 9 share one popup handler. Up and down wrap over menuItems, back calls
            // returnToList, and confirm branches on the text of the highlighted option.
            case 6:
            case 9: {
                switch (key) {
                    case -7: {
                        this.returnToList();
                        break;
                    }
                    case -1:
                    case 50: {
                        --this.menuIndex;
                        if (this.menuIndex >= 0) break;
                        this.menuIndex = this.menuItems.length - 1;
                        break;
                    }
                    case -2:
                    case 56: {
                        ++this.menuIndex;
                        if (this.menuIndex < this.menuItems.length) break;
                        this.menuIndex = 0;
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        String option = this.menuItems[this.menuIndex];
                        // Forging commits in two passes. A quality of 0 or less from getQuality
                        // refuses it. Otherwise the chosen material's attachments are replaced
                        // with craftTarget, one unit of craftTarget is consumed, and the inventory
                        // is rebuilt with the saved category restored and focus on the row.
                        if (option.equals("开始锻造")) {
                            if (!GameScreen.confirmPending) {
                                GameScreen.enterScene("是否确定用 " + ItemTable.getName(this.craftTarget, this.craftTarget.level, this.game) + " 对 " + ItemTable.getName(this.selectedItem, this.selectedItem.level, this.game) + " 进行锻造?");
                                return;
                            }
                            GameScreen.confirmPending = false;
                            int quality = ItemTable.getQuality(this.selectedItem.level, this.game);
                            if (quality <= 0) {
                                GameScreen.showDialog("此装备不可以锻造", null);
                                return;
                            }
                            this.selectedItem.attachments.removeAllElements();
                            this.selectedItem.attachments.addElement(this.craftTarget);
                            this.removeItemCount(this.craftTarget);
                            this.loadCategories();
                            this.categoryIndex = this.savedCategoryIndex;
                            this.browseState = 0;
                            this.craftTarget = null;
                            GameScreen.showDialog("已经锻造完成！", null);
                            return;
                        }
                        if (option.equals("卖出")) {
                            // Selling is blocked while game.activeAnim is set and game.busy is
                            // true.
                            if (this.game.activeAnim != null && this.game.busy) {
                                GameScreen.showDialog("战斗教学不可卖出", null);
                                return;
                            }
                            // Stacks of more than one unit in a category whose name contains the
                            // marker text go to the quantity picker, starting at 000 with the
                            // cursor on the ones digit. Any other item is sold one unit at a time.
                            if (ItemTable.getCategoryName(ItemTable.getGroupIndex(this.selectedItem.level, this.game)).indexOf("\u6742\u9879") != -1 && this.selectedItem.count > 1) {
                                this.screen = 11;
                                GameScreen.clearSpeaker();
                                this.digits[0] = 0;
                                this.digits[1] = 0;
                                this.digits[2] = 0;
                                this.digitCursor = 2;
                                this.game.enterPanelState("最多可出售" + this.selectedItem.count + "个");
                                return;
                            }
                            int price = this.getSellPrice(this.selectedItem);
                            if (!GameScreen.confirmPending) {
                                GameScreen.enterScene("是否确定出售 " + ItemTable.getName(this.selectedItem, this.selectedItem.level, this.game) + "，可获得" + price + "银两?");
                                break;
                            }
                            GameScreen.confirmPending = false;
                            GameScreen.lastTime += price;
                            GameScreen.startTime += price;
                            this.removeItemCount(this.selectedItem);
                            // The cursor steps back only when the entry actually left the list,
                            // meaning a stack that reached 0 or any non-stack item. If that makes
                            // it negative, focus returns to the category row.
                            if ((ItemTable.isQuestItem(this.selectedItem.level, this.game) || ItemTable.getCategoryName(ItemTable.getGroupIndex(this.selectedItem.level, this.game)).indexOf("\u6742\u9879") != -1) && this.selectedItem.count <= 0 || !ItemTable.isQuestItem(this.selectedItem.level, this.game) && ItemTable.getCategoryName(ItemTable.getGroupIndex(this.selectedItem.level, this.game)).indexOf("\u6742\u9879") == -1) {
                                --this.itemIndex;
                                if (this.itemIndex < 0) {
                                    this.itemIndex = 0;
                                    this.browseState = 0;
                                }
                            }
                            this.returnToList();
                            GameScreen.openDialog("银两增加 " + price, null);
                            this.descText = null;
                            return;
                        }
                        if (option.equals("丢弃")) {
                            if (this.game.activeAnim != null && this.game.busy) {
                                GameScreen.showDialog("战斗教学不可丢弃", null);
                                return;
                            }
                            if (!GameScreen.confirmPending) {
                                GameScreen.enterScene("是否确定丢弃 " + ItemTable.getName(this.selectedItem, this.selectedItem.level, this.game) + " ?");
                                return;
                            }
                            GameScreen.confirmPending = false;
                            // The return value is the size of the group's vector after removal. 0
                            // returns focus to the category row; otherwise the cursor steps back
                            // one place, clamped at 0, and the popup closes.
                            int remaining = this.removeItemCount(this.selectedItem);
                            if (remaining <= 0) {
                                this.returnToList();
                                this.browseState = 0;
                                this.itemIndex = 0;
                                this.descText = null;
                            } else {
                                --this.itemIndex;
                                if (this.itemIndex < 0) {
                                    this.itemIndex = 0;
                                }
                                this.returnToList();
                            }
                            GameScreen.showDialog("已经丢弃", null);
                            return;
                        }
                        if (option.equals("取消")) {
                            this.returnToList();
                            return;
                        }
                        if (option.equals("给予装备")) {
                            this.game.enterTaskState();
                            return;
                        }
                        if (option.equals("召唤伙伴")) {
                            this.game.showTips();
                            return;
                        }
                        if (option.equals("锻造装备")) {
                            this.openCraftMenu();
                            return;
                        }
                        // Outside battle, levels below 2 are refused, level 2 is applied to the
                        // whole party, levels 3 to 19 open game.openItemTargetMenu, and 20 and
                        // above do nothing.
                        if (option.equals("给予使用")) {
                            if (this.game.activeAnim == null) {
                                if (this.selectedItem.level < 2) {
                                    GameScreen.showDialog("只能在战斗中使用", null);
                                    return;
                                }
                                if (this.selectedItem.level == 2) {
                                    BattleUnit[] units = new BattleUnit[this.game.party.size()];
                                    this.game.party.copyInto(units);
                                    ItemTable.useItems(this.selectedItem, this.game, units);
                                    // When game.updateAction reports the item was used, the cursor
                                    // is adjusted as after a discard: an empty group sends focus
                                    // back to the category row, and otherwise the cursor steps
                                    // back one place.
                                    if (this.game.updateAction(this.selectedItem)) {
                                        Vector vector = GameScreen.getVector(ItemTable.getGroupIndex(this.selectedItem.level, this.game));
                                        int size = vector.size();
                                        this.descText = null;
                                        if (size <= 0) {
                                            this.returnToList();
                                            this.browseState = 0;
                                            this.itemIndex = 0;
                                            return;
                                        }
                                        --this.itemIndex;
                                        if (this.itemIndex < 0) {
                                            this.itemIndex = 0;
                                        }
                                        this.returnToList();
                                    }
                                    return;
                                }
                                if (this.selectedItem.level < 20) {
                                    this.game.openItemTargetMenu();
                                    return;
                                }
                                break;
                            }
                            // In battle the game resumes first, then levels up to 2 pick a party
                            // target, levels up to 14 open target selection, and levels 15 to 19
                            // show a refusal.
                            GameScreen.resumeGame();
                            if (this.selectedItem.level <= 2) {
                                this.game.scene.openPartyTarget();
                                return;
                            }
                            if (this.selectedItem.level < 15) {
                                this.game.scene.openTargetSelect(3, false);
                                return;
                            }
                            if (this.selectedItem.level <= 19) {
                                GameScreen.showDialog("不可在战斗中使用", null);
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // Screen 8 browses forging materials from getItemsOfKind(kind % 3), using the kind of
            // selectedItem. Up and down move a row at a time and clamp, left clamps at 0, and
            // right wraps to 0.
            case 8: {
                switch (key) {
                    case -1:
                    case 50: {
                        if (this.browseState != 1) break;
                        this.descText = null;
                        byte kind = ItemTable.templates[ItemTable.getGroupIndex(this.selectedItem.level, this.game)].getEntry(this.selectedItem.level).kind;
                        Vector vector = GameScreen.getItemsOfKind(kind % 3);
                        if (vector == null) break;
                        int size = vector.size();
                        if (size <= 0) break;
                        this.itemIndex -= this.columns;
                        if (this.itemIndex >= 0) break;
                        this.itemIndex = 0;
                        break;
                    }
                    case -2:
                    case 56: {
                        if (this.browseState != 1) break;
                        this.descText = null;
                        byte kind = ItemTable.templates[ItemTable.getGroupIndex(this.selectedItem.level, this.game)].getEntry(this.selectedItem.level).kind;
                        Vector vector = GameScreen.getItemsOfKind(kind % 3);
                        if (vector == null) break;
                        int size = vector.size();
                        if (size <= 0) break;
                        this.itemIndex += this.columns;
                        if (this.itemIndex < size) break;
                        this.itemIndex = size - 1;
                        break;
                    }
                    case -3:
                    case 52: {
                        if (this.browseState != 1) break;
                        this.descText = null;
                        byte kind = ItemTable.templates[ItemTable.getGroupIndex(this.selectedItem.level, this.game)].getEntry(this.selectedItem.level).kind;
                        Vector vector = GameScreen.getItemsOfKind(kind % 3);
                        if (vector == null) break;
                        int size = vector.size();
                        if (size <= 0) break;
                        --this.itemIndex;
                        if (this.itemIndex >= 0) break;
                        this.itemIndex = 0;
                        break;
                    }
                    case -4:
                    case 54: {
                        if (this.browseState != 1) break;
                        this.descText = null;
                        byte kind = ItemTable.templates[ItemTable.getGroupIndex(this.selectedItem.level, this.game)].getEntry(this.selectedItem.level).kind;
                        Vector vector = GameScreen.getItemsOfKind(kind % 3);
                        if (vector == null) break;
                        int size = vector.size();
                        if (size <= 0) break;
                        ++this.itemIndex;
                        if (this.itemIndex < size) break;
                        this.itemIndex = 0;
                        break;
                    }
                    case -7: {
                        if (this.browseState != 1) break;
                        this.browseState = 0;
                        this.itemIndex = 0;
                        this.descText = null;
                        // loadCategories rebuilds the inventory category row that the forge list
                        // replaced. The saved fields then overwrite the screen and cursors it set,
                        // including the popup options, so the earlier popup reappears.
                        this.loadCategories();
                        this.screen = this.savedScreen;
                        this.itemIndex = this.savedItemIndex;
                        this.categoryIndex = this.savedCategoryIndex;
                        this.browseState = this.savedBrowseState;
                        this.selectedItem = this.craftTarget;
                        this.menuItems = this.savedMenuItems;
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        if (this.browseState != 1) break;
                        byte kind = ItemTable.templates[ItemTable.getGroupIndex(this.selectedItem.level, this.game)].getEntry(this.selectedItem.level).kind;
                        Vector vector = GameScreen.getItemsOfKind(kind % 3);
                        if (vector == null || vector.size() <= 0) break;
                        // The chosen material becomes selectedItem, and craftTarget keeps the item
                        // that started the forge. The start option appears only when
                        // ItemTable.canForgeWith accepts the material.
                        ItemTable item = (ItemTable)vector.elementAt(this.itemIndex);
                        // build the action menu for the chosen forging material
                        this.menuItems = null;
                        this.selectedItem = item;
                        Vector options = new Vector();
                        if (ItemTable.canForgeWith(item.level, this.game)) {
                            options.addElement("开始锻造");
                        }
                        options.addElement("取消");
                        this.menuItems = new String[options.size()];
                        options.copyInto(this.menuItems);
                        options.removeAllElements();
                        this.menuIndex = 0;
                        this.screen = 9;
                        this.descText = null;
                        break;
                    }
                }
                break;
            }
            case 11: {
                // digitCount is the position of the leading digit counted from the ones: 0 below
                // 10, 1 below 100, 2 below 1000. Stacks of 1000 or more keep the zero defaults, so
                // only the ones digit can change, and it stays 0.
                int digitCount = 0;
                byte maxLead = 0;
                byte maxRest = 0;
                short count = (short)this.selectedItem.count;
                if (this.selectedItem.count < 10) {
                    digitCount = 0;
                    // For a stack under 10 the ones digit is the leading digit and runs from 0 to
                    // the count.
                    maxRest = maxLead = (byte)count;
                } else if (this.selectedItem.count < 100) {
                    digitCount = 1;
                    // For a stack of 23 the tens digit runs 0..2 and the ones digit 0..3.
                    maxLead = (byte)(count / 10);
                    maxRest = (byte)(count % 10);
                } else if (this.selectedItem.count < 1000) {
                    digitCount = 2;
                    // For a stack of 347, the digits may run 0..3, 0..4 and 0..7.
                    maxLead = (byte)(count / 100);
                    maxRest = (byte)(this.digitCursor == 1 ? count / 10 % 10 : count % 10);
                }
                switch (key) {
                    case -3:
                    case 52: {
                        // Left and right move the cursor over the three digits and wrap at both
                        // ends.
                        --this.digitCursor;
                        if (this.digitCursor >= 0) break;
                        this.digitCursor = 2;
                        break;
                    }
                    case -4:
                    case 54: {
                        ++this.digitCursor;
                        if (this.digitCursor <= 2) break;
                        this.digitCursor = 0;
                        break;
                    }
                    case -1:
                    case 50: {
                        // 2 - digitCursor is the place value of the edited digit (0 ones, 1 tens,
                        // 2 hundreds). Digits above the leading place are never changed, and the
                        // leading digit is bounded by maxLead instead of maxRest.
                        if (2 - this.digitCursor > digitCount) break;
                        if (2 - this.digitCursor == digitCount) {
                            // Up increments the digit and wraps past its maximum to 0; down
                            // decrements and wraps below 0 to the maximum.
                            this.digits[this.digitCursor]++;
                            if (this.digits[this.digitCursor] <= maxLead) break;
                            this.digits[this.digitCursor] = 0;
                            break;
                        }
                        this.digits[this.digitCursor]++;
                        if (this.digits[this.digitCursor] <= maxRest) break;
                        this.digits[this.digitCursor] = 0;
                        break;
                    }
                    case -2:
                    case 56: {
                        if (2 - this.digitCursor > digitCount) break;
                        if (2 - this.digitCursor == digitCount) {
                            this.digits[this.digitCursor]--;
                            if (this.digits[this.digitCursor] >= 0) break;
                            this.digits[this.digitCursor] = maxLead;
                            break;
                        }
                        this.digits[this.digitCursor]--;
                        if (this.digits[this.digitCursor] >= 0) break;
                        this.digits[this.digitCursor] = maxRest;
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        // Digits 3, 0, 5 give an amount of 305. An amount of 0 is refused before
                        // any prompt.
                        short amount = (short)(this.digits[0] * 100 + this.digits[1] * 10 + this.digits[2]);
                        if (amount == 0) {
                            GameScreen.showDialog("您选择了0个物品", null);
                            return;
                        }
                        // The total is the unit sale price times the amount: 5 units at 12 each
                        // give 60 silver.
                        int total = this.getSellPrice(this.selectedItem) * amount;
                        if (!GameScreen.confirmPending) {
                            GameScreen.enterScene("是否确定出售 " + ItemTable.getName(this.selectedItem, this.selectedItem.level, this.game) + amount + "个，可获得" + total + "银两?");
                            return;
                        }
                        GameScreen.confirmPending = false;
                        GameScreen.lastTime += total;
                        GameScreen.startTime += total;
                        ItemTable item = this.selectedItem;
                        int groupIndex = ItemTable.getGroupIndex(item.level, this.game);
                        Vector vector = GameScreen.getVector(groupIndex);
                        // Stacks lose the chosen amount and leave the list at 0 or below. A
                        // non-stack item is removed outright.
                        if (ItemTable.isQuestItem(item.level, this.game) || ItemTable.getCategoryName(groupIndex).indexOf("\u6742\u9879") != -1) {
                            item.count -= amount;
                            if (item.count <= 0) {
                                vector.removeElement(item);
                            }
                        } else {
                            vector.removeElement(item);
                        }
                        if ((ItemTable.isQuestItem(this.selectedItem.level, this.game) || ItemTable.getCategoryName(ItemTable.getGroupIndex(this.selectedItem.level, this.game)).indexOf("\u6742\u9879") != -1) && this.selectedItem.count <= 0 || !ItemTable.isQuestItem(this.selectedItem.level, this.game) && ItemTable.getCategoryName(ItemTable.getGroupIndex(this.selectedItem.level, this.game)).indexOf("\u6742\u9879") == -1) {
                            --this.itemIndex;
                            if (this.itemIndex < 0) {
                                this.itemIndex = 0;
                                this.browseState = 0;
                            }
                        }
                        // After the sale the picker is cleared and the screen returns to the
                        // inventory grid with no selection. The popup is skipped.
                        this.digitCursor = 0;
                        this.digits[0] = 0;
                        this.digits[1] = 0;
                        this.digits[2] = 0;
                        GameScreen.clearSpeaker();
                        this.menuItems = null;
                        this.screen = 5;
                        this.selectedItem = null;
                        GameScreen.openDialog("银两增加 " + total, null);
                        this.descText = null;
                        break;
                    }
                    case -7: {
                        // Back from the picker returns to the action popup. selectedItem and
                        // menuItems are kept, so the popup can still be drawn.
                        this.screen = 6;
                        this.digitCursor = 0;
                        this.digits[0] = 0;
                        this.digits[1] = 0;
                        this.digits[2] = 0;
                        GameScreen.clearSpeaker();
                        return;
                    }
                }
                break;
            }
        }
    }

    /**
     * Leaves the shop: the game resumes when no event is active; otherwise the active event
     * restarts and the game triggers its dialogue. Icons are released and game.shopMenu is set to
     * null.
     */
    private void closeShop() {
        if (GameScreen.activeEvent == null) {
            GameScreen.resumeGame();
        } else {
            GameScreen.startEvent(GameScreen.activeEvent);
            this.game.triggerDialogue();
        }
        ItemTable.releaseImages();
        this.game.shopMenu = null;
    }

    /**
     * Draws the shared grid panel for every screen except 0: a 176 by 208 frame centred on the
     * canvas, a title tab, the category row, a 6 by 4 grid of cells, and either a caption or the
     * focused item's description.
     */
    private void paintItemPanel(Graphics graphics) {
        int color = graphics.getColor();
        int fontHeight = GameCanvas.font.getHeight();
        int width = GameCanvas.canvasWidth;
        int height = ((Displayable)GameScreen.canvasDisplay).getHeight();
        // Subtraction binds tighter than the shift, so this is (width - 176) / 2; a 240-pixel
        // width gives 32.
        int left = width - 176 >> 1;
        int top = height - 208 >> 1;
        GameScreen.drawDialogFrame(graphics, left, top, 176, 208);
        graphics.drawImage(GameScreen.uiImages[2], width - 95 >> 1, top + 7, 0);
        if (this.screen == 2) {
            GameUtil.drawImageRegionClipped(graphics, GameScreen.tabImages[0], 0, 60, 64, 12, 0, (width - 64) / 2, top + 11, 0);
        } else {
            GameUtil.drawImageRegionClipped(graphics, GameScreen.tabImages[0], 0, 24, 64, 12, 0, (width - 64) / 2, top + 11, 0);
        }
        GameScreen.drawPanel(graphics, left + 15, top + 45, 147, 101);
        GameScreen.drawPanel(graphics, left + 15, top + 151, 147, 45);
        // Each listIds value indexes this six-entry array, so a category outside 0..5 would throw
        // here.
        String[] categoryNames = new String[]{"草药", "武器", "防具", "饰品", "杂项", "宝物"};
        String[] rowLabels = new String[this.listIds.length];
        for (byte i = 0; i < this.listIds.length; i = (byte)(i + 1)) {
            rowLabels[i] = categoryNames[this.listIds[i]];
        }
        GameScreen.drawRow(graphics, left + 15, top + 31, this.categoryIndex, rowLabels);
        int gridX = left + 23;
        int gridY = top + 51;
        int[] ids = null;
        Vector vector = null;
        // Cells come from getPositiveIds on screen 10, from getVisibleIds on screens 1 and 2, from
        // the material list on screens 8 and 9, and from the inventory bucket of the focused
        // category on the remaining screens.
        if (this.screen == 10) {
            ids = ItemTable.getPositiveIds(this.listIds[this.categoryIndex]);
        } else if (this.screen != 8 && this.screen != 9) {
            if (this.screen == 1 || this.screen == 2) {
                ids = ItemTable.getVisibleIds(this.listIds[this.categoryIndex]);
            }
        } else {
            byte kind = ItemTable.templates[ItemTable.getGroupIndex(this.selectedItem.level, this.game)].getEntry(this.selectedItem.level).kind;
            vector = GameScreen.getItemsOfKind(kind % 3);
        }
        int length;
        if (ids != null) {
            length = ids.length;
        } else if (vector != null) {
            length = vector.size();
        } else {
            length = GameScreen.buckets[this.listIds[this.categoryIndex]].size();
        }
        // The grid scrolls so the cursor row is never below the fourth visible row. Index 27 is
        // row 4, so firstRow is 1 and the highlight lands on visible row 3.
        int firstRow = this.itemIndex / this.columns - 3;
        if (firstRow < 0) {
            firstRow = 0;
        }
        for (byte col = 0; col < this.columns; col = (byte)(col + 1)) {
            for (byte row = 0; row < 4; row = (byte)(row + 1)) {
                // The highlighted cell is drawn only while focus is in the grid.
                if (col == this.itemIndex % this.columns && row == this.itemIndex / this.columns - firstRow && this.browseState == 1) {
                    GameScreen.drawSlot(graphics, gridX + col * 22, gridY + row * 24, true);
                } else {
                    GameScreen.drawSlot(graphics, gridX + col * 22, gridY + row * 24, false);
                }
                // Slots past the end of the list are drawn empty.
                if ((firstRow + row) * this.columns + col >= length) continue;
                if (ids == null) {
                    if (vector != null) {
                        ItemTable item = (ItemTable)vector.elementAt((firstRow + row) * this.columns + col);
                        GameUtil.drawImageTile(graphics, ItemTable.loadIcon(item.level, this.game), gridX + col * 22 + 1, gridY + row * 24 + 1, 16, 16, ItemTable.getItemType(item.level, this.game));
                        // Stack counts are drawn for categories 0 and 4. Single-digit counts start
                        // 5 pixels further right, so both widths end at the same edge.
                        if (this.listIds[this.categoryIndex] == 0 || this.listIds[this.categoryIndex] == 4) {
                            if (item.count < 10) {
                                GameScreen.drawSmallNumber(graphics, (long)item.count, gridX + col * 22 + 12, gridY + row * 24 + 10, (byte)1);
                            } else {
                                GameScreen.drawSmallNumber(graphics, (long)item.count, gridX + col * 22 + 7, gridY + row * 24 + 10, (byte)1);
                            }
                        }
                    } else {
                        ItemTable item = (ItemTable)GameScreen.buckets[this.listIds[this.categoryIndex]].elementAt((firstRow + row) * this.columns + col);
                        GameUtil.drawImageTile(graphics, ItemTable.loadIcon(item.level, this.game), gridX + col * 22 + 1, gridY + row * 24 + 1, 16, 16, ItemTable.getItemType(item.level, this.game));
                        if (this.listIds[this.categoryIndex] == 0 || this.listIds[this.categoryIndex] == 4) {
                            if (item.count < 10) {
                                GameScreen.drawSmallNumber(graphics, (long)item.count, gridX + col * 22 + 12, gridY + row * 24 + 10, (byte)1);
                            } else {
                                GameScreen.drawSmallNumber(graphics, (long)item.count, gridX + col * 22 + 7, gridY + row * 24 + 10, (byte)1);
                            }
                        }
                    }
                } else {
                    GameUtil.drawImageTile(graphics, ItemTable.loadIcon(ids[(firstRow + row) * this.columns + col], this.game), gridX + col * 22 + 1, gridY + row * 24 + 1, 16, 16, ItemTable.getItemType(ids[(firstRow + row) * this.columns + col], this.game));
                }
            }
        }
        if (this.browseState == 0) {
            // Screen 8, 10 and 4 captions each get their own prefix, screen 5 gets none, and every
            // other screen falls through to the last prefix. The focused category's name follows.
            String caption = this.screen == 8 ? "锻造 " : (this.screen == 10 ? "兑换" : (this.screen == 4 ? "卖 " : (this.screen == 5 ? "" : "买 ")));
            caption = caption + ItemTable.getCategoryName(this.listIds[this.categoryIndex]);
            graphics.setColor(3085340);
            graphics.drawString(caption, left + (176 - GameCanvas.font.stringWidth(caption) >> 1), top + 156 + (39 - fontHeight >> 1), 0);
        } else {
            // The description is built only when descText is null. The key handlers clear it on
            // every cursor move, so it is rebuilt once per position instead of on every frame.
            if (this.descText == null) {
                String description;
                if (ids == null) {
                    ItemTable item;
                    if (vector != null) {
                        item = (ItemTable)vector.elementAt(this.itemIndex);
                    } else {
                        item = (ItemTable)GameScreen.getVector(this.listIds[this.categoryIndex]).elementAt(this.itemIndex);
                    }
                    // A price line is inserted only on screen 2, showing the soul price when it is
                    // positive and the getDurability value otherwise. The markup characters are
                    // handed unchanged to wrapText and drawOutlinedText.
                    description = "*" + ItemTable.getName(item, item.level, this.game) + "/&" + (this.screen == 2 ? (ItemTable.getSilverPrice(item.level, this.game) > 0 ? "三界之魂:#" : "价格:#") + (ItemTable.getSilverPrice(item.level, this.game) > 0 ? ItemTable.getSilverPrice(item.level, this.game) : ItemTable.getDurability(item.level, this.game)) + "/&" : "") + ItemTable.getTooltip(item, item.level, this.game);
                } else {
                    description = "*" + ItemTable.getName(null, ids[this.itemIndex], this.game) + "/&" + (this.screen == 2 ? (ItemTable.getSilverPrice(ids[this.itemIndex], this.game) > 0 ? "三界之魂:#" : "价格:#") + (ItemTable.getSilverPrice(ids[this.itemIndex], this.game) > 0 ? ItemTable.getSilverPrice(ids[this.itemIndex], this.game) : ItemTable.getDurability(ids[this.itemIndex], this.game)) + "/&" : "") + ItemTable.getTooltip(null, ids[this.itemIndex], this.game);
                }
                // Text wraps to a width of 136 pixels, and the width of one sample character is
                // passed as the wrapping unit.
                this.descText = GameUtil.wrapText(description, 136, GameCanvas.font.stringWidth("一"));
            }
            this.game.drawOutlinedText(graphics, this.descText, left + 15, top + 151, 136, 45);
        }
        // The scroll bar row count is the cell count divided by the column count, rounded up: 13
        // cells give 3 rows.
        int rows = length % this.columns == 0 ? length / this.columns : length / this.columns + 1;
        this.game.drawScrollBar(graphics, left + 154, top + 45, this.itemIndex / this.columns, rows, 101);
        GameScreen.paintNavButtons(graphics, true, true);
        // The caller's colour is restored, since the caption changes it.
        graphics.setColor(color);
    }

    /**
     * Draws the item panel, then the action popup on top of it. The popup is as wide as a
     * four-character sample plus 40 pixels and one font line tall per option plus 10, centred on
     * the canvas. menuItems must be non-null here, including on the quantity picker screen.
     */
    private void paintMessagePanel(Graphics graphics) {
        this.paintItemPanel(graphics);
        String sample = "一二三四";
        int lineHeight = GameCanvas.font.getHeight();
        int boxW = GameCanvas.font.stringWidth(sample) + 40;
        int boxH = this.menuItems.length * lineHeight + 10;
        int boxX = this.canvas.getWidth() - boxW >> 1;
        int boxY = this.canvas.getHeight() - boxH >> 1;
        this.game.drawScrollList(graphics, this.menuItems, boxX, boxY, boxW, boxH, this.menuIndex);
    }

    /**
     * Paints the active screen. Screen 0 draws its own menu; every other screen reuses
     * paintItemPanel, with the popup and picker layered above it.
     */
    final void paint(Graphics graphics) {
        switch (this.screen) {
            case 0: {
                GameScreen.drawFade(graphics);
                int width = this.canvas.getWidth();
                int height = this.canvas.getHeight();
                int left = width - 176 >> 1;
                int top = height - 208 >> 1;
                GameScreen.drawDialogFrame(graphics, left, top, 176, 208);
                graphics.drawImage(GameScreen.uiImages[3], (width - 96) / 2, top + 9, 0);
                GameUtil.drawImageRegionClipped(graphics, GameScreen.uiImages[3], 0, 0, 48, 19, 2, width / 2, top + 9, 0);
                GameUtil.drawImageRegionClipped(graphics, GameScreen.tabImages[7], 0, 0, 63, 16, 0, (width - 63) / 2, top + 10, 0);
                // Six rows sit 25 pixels apart starting 38 pixels below the frame top. The
                // highlighted row takes its button halves from the top of the image and the others
                // from 23 pixels down.
                for (byte i = 0; i < 6; i = (byte)(i + 1)) {
                    int rowY = top + 38 + i * 25;
                    if (i == this.menuIndex) {
                        GameUtil.drawImageRegionClipped(graphics, GameScreen.uiImages[4], 0, 0, 61, 23, 0, left + 27, rowY, 0);
                        GameUtil.drawImageRegionClipped(graphics, GameScreen.uiImages[4], 0, 0, 61, 23, 2, left + 88, rowY, 0);
                    } else {
                        GameUtil.drawImageRegionClipped(graphics, GameScreen.uiImages[4], 0, 23, 61, 23, 0, left + 27, rowY, 0);
                        GameUtil.drawImageRegionClipped(graphics, GameScreen.uiImages[4], 0, 23, 61, 23, 2, left + 88, rowY, 0);
                    }
                    // Row labels come from 16-pixel strips of the label image, offset by one
                    // because the first strip is the title: row 2 reads from y = 48.
                    GameUtil.drawImageRegionClipped(graphics, GameScreen.tabImages[7], 0, 16 * (i + 1), 63, 16, 0, width - 63 >> 1, rowY + 3, 0);
                }
                GameScreen.paintNavButtons(graphics, true, true);
                return;
            }
            case 1:
            case 8:
            case 10: {
                this.paintItemPanel(graphics);
                return;
            }
            case 2: {
                this.paintItemPanel(graphics);
                return;
            }
            case 4:
            case 5: {
                this.paintItemPanel(graphics);
                return;
            }
            case 6:
            case 9: {
                this.paintMessagePanel(graphics);
                return;
            }
            case 11: {
                this.paintMessagePanel(graphics);
                int boxX = GameCanvas.canvasWidth;
                int boxY = GameCanvas.canvasHeight;
                boxX = boxX - 50 >> 1;
                boxY = boxY - 40 >> 1;
                GameScreen.drawDialogFrame(graphics, boxX, boxY, 50, 40);
                // Each digit is 0..9, so the text always has exactly three characters, and each
                // one parses to the tile index of its glyph.
                String digitText = "" + this.digits[0] + this.digits[1] + this.digits[2];
                int length = digitText.length();
                for (int i = 0; i < length; ++i) {
                    String digit = digitText.substring(i, i + 1);
                    GameUtil.drawImageTile(graphics, GameScreen.uiImages[14], boxX + 12 + i * 10, boxY + 16, 6, 7, Integer.parseInt(digit));
                }
                // Two markers sit above and below the edited digit, 10 pixels apart per position,
                // matching the spacing of the digit tiles.
                GameUtil.drawImageRegionClipped(graphics, GameScreen.uiImages[11], 0, 0, 6, 10, 5, boxX + 10 + this.digitCursor * 10, boxY + 5, 0);
                GameUtil.drawImageRegionClipped(graphics, GameScreen.uiImages[11], 0, 0, 6, 10, 6, boxX + 10 + this.digitCursor * 10, boxY + 29, 0);
                break;
            }
        }
    }
}
