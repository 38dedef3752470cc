/*
 * Runs a menu of paid extras and the purchase flows behind it, each confirmed through
 * SmsPayment.askConfirm with a command code made of a fixed prefix plus signSuffix. resetMenu
 * switches to mode 84, drawMenu renders the rows with selectedIndex highlighted, and handleMenuKey
 * moves the selection or runs the chosen purchase. A confirmed purchase changes GameScreen or
 * party state and sets a GameScreen.purchases flag; most purchases also start a Saver. Some write
 * a record keyed by GameCanvas.gameId plus a short suffix, which loadSavedState reads back into
 * GameScreen's static fields.
 */
import javax.microedition.lcdui.Graphics;

public final class PromoMenu {
    /**
     * Row highlighted in menuLabels; handleMenuKey wraps it within 0 to menuLabels.length - 1, and
     * resetMenu sets it to 0.
     */
    private static int selectedIndex = 0;
    static int pendingCount;
    /**
     * Appended to every command code passed to askConfirm in this class.
     */
    private static String signSuffix = "23";
    static String messageText;
    static String sessionCode;
    static int counter;
    static boolean menuOpen = false;
    static String title;
    static int mode = 0;
    static boolean dirty;
    static boolean visible;
    static boolean ready = false;
    static Unit pendingUnit = null;
    static int selectedUnit = -1;
    static boolean busy;
    /**
     * Five labels, so navigation wraps over indices 0 to 4 and drawMenu lays out five rows.
     */
    private static String[] menuLabels = {"奖励翻倍", "三界之魂", "连升十级", "兑换银两", "不遇敌/开"};
    static boolean confirmed;
    /**
     * Activation slot used in sendUnlockSms record keys; loadSavedState resets it to 0, and each
     * sent activation advances it by one.
     */
    static int purchaseCount = 0;
    static boolean saved;
    static boolean pendingSave;

    /**
     * Every path ends in resumeAfterActivation: true when the slot was already activated or the
     * message was sent, false otherwise. Example: with purchaseCount 0 the key is gameId followed
     * by jqid0, and after a successful send the next call checks jqid1.
     */
    static void sendUnlockSms(GameScreen screen, int amount) {
        String stored;
        // An activation already stored for this slot skips the message
        if ((stored = Util.loadRecord(new StringBuffer().append(GameCanvas.gameId).append("jqid").append(purchaseCount).toString())) != null && stored.equals("true")) {
            GameScreen.purchases[12].unlocked = 1;
            screen.resumeAfterActivation(screen.targetCol, screen.targetRow, GameScreen.currentEvent, true);
            return;
        }
        boolean sent;
        // amount goes straight to askConfirm; every other purchase here passes 2.
        if (sent = SmsPayment.askConfirm(GameScreen.midlet.display, GameScreen.midlet, "发送信息永久激活游戏，", amount, 0, GameCanvas.gameId, new StringBuffer().append("##01").append(signSuffix).toString())) {
            GameScreen.confirmed = true;
            GameScreen.purchases[12].unlocked = 1;
            // The record is written before purchaseCount is incremented, so its key matches the
            // slot checked at the top.
            Util.saveRecord(new StringBuffer().append(GameCanvas.gameId).append("jqid").append(purchaseCount).toString(), "true");
            purchaseCount++;
            screen.resumeAfterActivation(screen.targetCol, screen.targetRow, GameScreen.currentEvent, true);
            return;
        }
        screen.resumeAfterActivation(screen.targetCol, screen.targetRow, GameScreen.currentEvent, false);
    }

    /**
     * -7 clears GameScreen.loaded, which lets drawMenu leave the menu. -6, -5 and 53 (the
     * character code of '5') run the highlighted row. -2 and 56 ('8') move down, and -1 and 50
     * ('2') move up. Any other key does nothing.
     */
    static void handleMenuKey(int key, GameScreen screen) {
        switch (key) {
            case -7:
                GameScreen.loaded = false;
                return;
            case -6:
            case -5:
            case 53:
                int menuIndex = PromoMenu.selectedIndex;
                switch (menuIndex) {
                    case 0: {
                        // An expMultiplier above 1 means doubling was already bought, so the
                        // purchase is refused before any message is sent.
                        if (GameScreen.expMultiplier > 1) {
                            GameScreen.showMessage("已开通过奖励翻倍，无需开通", null);
                            return;
                        }
                        boolean sent;
                        // The prompt shows the values after purchase: starting from expMultiplier
                        // 1 and expRate 1, it reads 3 and 2, matching the += 2 and ++ below.
                        if (sent = SmsPayment.askConfirm(GameScreen.midlet.display, GameScreen.midlet, new StringBuffer().append("战斗胜利后获得的经验翻").append(GameScreen.expMultiplier + 2).append("倍，银两翻").append(GameScreen.expRate + 1).append("倍").toString(), 2, 0, GameCanvas.gameId, new StringBuffer().append("##13").append(signSuffix).toString())) {
                            GameScreen.expMultiplier += 2;
                            GameScreen.expRate++;
                            GameScreen.stepB++;
                            GameScreen.purchases[11].unlocked = 1;
                            new Saver(screen, GameScreen.midlet).start(false);
                            // Only expMultiplier is stored under jyfb; on load, loadSavedState
                            // copies it into expRate and stepB as well.
                            Util.saveRecord(new StringBuffer().append(GameCanvas.gameId).append("jyfb").toString(), new StringBuffer().append("").append(GameScreen.expMultiplier).toString());
                            GameScreen.showMessage("已经开启战斗胜利后获得的奖励翻倍！自动保存完毕", null);
                            return;
                        }
                        GameScreen.showMessage("信息发送失败，请重新发送。", null);
                        return;
                    }
                    case 1:
                        grantSouls200(screen);
                        return;
                    case 2: {
                        // Set to 1 if any member is below Unit.maxLevel; with an empty party it
                        // stays 0 and the purchase is refused.
                        int anyBelow = 0;
                        for (byte idx = 0; idx < screen.party.size(); idx++) {
                            Unit unit;
                            if ((unit = (Unit)screen.party.elementAt(idx)).level < Unit.maxLevel) {
                                anyBelow = 1;
                            }
                        }
                        if (anyBelow == 0) {
                            GameScreen.showMessage(new StringBuffer().append("队伍中所有成员等级达到").append(Unit.maxLevel).toString(), null);
                            return;
                        }
                        boolean sent;
                        if (sent = SmsPayment.askConfirm(GameScreen.midlet.display, GameScreen.midlet, "全体成员等级提升10级，", 2, 0, GameCanvas.gameId, new StringBuffer().append("##15").append(signSuffix).toString())) {
                            for (byte idx = 0; idx < 10; idx++) {
                                screen.levelUpParty();
                            }
                            GameScreen.purchases[14].unlocked = 1;
                            new Saver(screen, GameScreen.midlet).start(false);
                            // Each name is added with a leading comma, and the message includes
                            // the clause only when names is non-empty.
                            String names = "";
                            for (byte idx = 0; idx < screen.party.size(); idx++) {
                                Unit unit;
                                if ((unit = (Unit)screen.party.elementAt(idx)).level >= Unit.maxLevel) {
                                    names = new StringBuffer().append(names).append(",").append(Unit.getTypeName(unit.typeId)).toString();
                                }
                            }
                            GameScreen.showMessage(new StringBuffer().append("购买等级提升10级成功，").append(names.equals("") ? "" : new StringBuffer().append("其中").append(names).append("等级已达到满级，").toString()).append("自动保存完毕").toString(), null);
                            return;
                        }
                        GameScreen.showMessage("信息发送失败，请重新发送。", null);
                        return;
                    }
                    case 3: {
                        boolean sent;
                        if (sent = SmsPayment.askConfirm(GameScreen.midlet.display, GameScreen.midlet, "兑换10000银两，", 2, 0, GameCanvas.gameId, new StringBuffer().append("##06").append(signSuffix).toString())) {
                            // Adds the same 10000 to lastTime and startTime as exchangeSilver
                            // does; the message reports it as silver.
                            GameScreen.lastTime += 10000L;
                            GameScreen.startTime += 10000L;
                            GameScreen.purchases[15].unlocked = 1;
                            new Saver(screen, GameScreen.midlet).start(false);
                            GameScreen.showMessage("增加10000银两！自动保存完毕", null);
                            return;
                        }
                        GameScreen.showMessage("信息发送失败，请重新发送。", null);
                        return;
                    }
                    case 4:
                        // Set by unlockNoEncounter and restored by loadSavedState, so buying twice
                        // is refused.
                        if (GameScreen.dirty) {
                            GameScreen.showMessage("已经学会不遇敌功能！无需重复学习,按3键使用！", null);
                            return;
                        }
                        unlockNoEncounter(screen);
                        return;
                    case 5: {
                        String entry = new StringBuffer().append(GameScreen.mode).append("@0").toString();
                        GameScreen.history.addElement(entry);
                        screen.cursorIndex = 0;
                        GameScreen.mode = 123;
                        return;
                    }
                    default:
                        return;
                }
            case -2:
            case 56:
                // From index 4 with five labels, the pre-increment gives 5, which is not below 5,
                // so the index wraps to 0; moving up from 0 gives -1 and wraps to 4.
                if (++PromoMenu.selectedIndex >= menuLabels.length) {
                    PromoMenu.selectedIndex = 0;
                    return;
                }
                break;
            case -1:
            case 50:
                if (--PromoMenu.selectedIndex < 0) {
                    PromoMenu.selectedIndex = menuLabels.length - 1;
                    return;
                }
                break;
        }
    }

    public static void unlockNoEncounter(GameScreen screen) {
        boolean sent;
        // loadSavedState only checks that the jynt record is non-empty, so the text written here
        // does not matter.
        if (sent = SmsPayment.askConfirm(GameScreen.midlet.display, GameScreen.midlet, "开启不遇敌，助您纵横武林！", 2, 0, GameCanvas.gameId, new StringBuffer().append("##21").append(signSuffix).toString())) {
            GameScreen.dirty = true;
            new Saver(screen, GameScreen.midlet).start(false);
            Util.saveRecord(new StringBuffer().append(GameCanvas.gameId).append("jynt").toString(), "开启");
            GameScreen.showMessage("已经成功开启不遇敌功能，按3键可以使用！自动保存完毕", null);
            GameScreen.confirmed = true;
            return;
        }
        GameScreen.showMessage("信息发送失败，请重新发送。", null);
    }

    /**
     * Panel height is five rows of font height plus 4, plus 60, raised to at least 208, and a
     * raised panel spaces rows 148 / 5 = 29 apart. Example: a 16-pixel font gives 20 * 5 + 60 =
     * 160, so the panel becomes 208 high, while a 30-pixel font gives 230 with rows 34 apart.
     */
    static void drawMenu(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        int fontHeight;
        int menuHeight = ((fontHeight = GameCanvas.font.getHeight()) + 4) * menuLabels.length + 40 + 20;
        int rowStep = fontHeight + 4;
        if (menuHeight < 208) {
            menuHeight = 208;
            rowStep = 148 / menuLabels.length;
        }
        // Shift binds looser than subtraction, so this is (screenWidth - 176) / 2; on a 240-wide
        // screen menuX is 32.
        int menuX = GameCanvas.screenWidth - 176 >> 1;
        int menuY = GameCanvas.screenHeight - menuHeight >> 1;
        // Rows are drawn only in frames where animatePanel returns true.
        if (GameScreen.animatePanel(graphics, 176, menuHeight)) {
            GameScreen.openStep = 5;
            GameScreen.drawPanel(graphics, menuX, menuY, 176, menuHeight);
            graphics.drawImage(GameScreen.uiImages[2], GameCanvas.screenWidth - 95 >> 1, menuY + 7, 0);
            Util.drawRegion(graphics, GameScreen.tabImages[0], 32, 60, 32, 12, 0, (GameCanvas.screenWidth - 32) / 2, menuY + 11, 0);
            // All rows share one x, taken from the width of a fixed four-character string, so the
            // labels share a left edge instead of each being centred.
            int textX = menuX + (176 - GameCanvas.font.stringWidth("经验翻倍")) / 2;
            for (byte idx = 0; idx < menuLabels.length; idx++) {
                int rowY = menuY + 50 + idx * rowStep;
                if (idx == selectedIndex) {
                    graphics.setColor(9074287);
                    graphics.fillRect(menuX + 25, rowY, 126, fontHeight);
                    graphics.setColor(16774862);
                    graphics.drawString(menuLabels[idx], textX, rowY, 0);
                } else {
                    graphics.setColor(12759707);
                    graphics.fillRect(menuX + 25, rowY, 126, fontHeight);
                    graphics.setColor(3085340);
                    graphics.drawString(menuLabels[idx], textX, rowY, 0);
                }
            }
        }
        // Leaving happens after drawing, once handleMenuKey has cleared loaded and openStep equals
        // 1.
        if (!GameScreen.loaded && GameScreen.openStep == 1) {
            GameScreen.advanceMode();
        }
        GameScreen.drawSoftKeys(graphics, true, true);
    }

    /**
     * Only a sent message has an effect: 100 added through advance, purchases[16] set and enemies
     * cleared; no Saver starts, and a failure shows no message.
     */
    static void grantSoulsBonus(GameScreen screen) {
        boolean sent;
        if (sent = SmsPayment.askConfirm(GameScreen.midlet.display, GameScreen.midlet, "敌人太难对付了？试试看灭，瞬间消灭所有敌人，并额外获得100枚三界之魂", 2, 0, GameCanvas.gameId, new StringBuffer().append("##20").append(signSuffix).toString())) {
            screen.advance(100);
            GameScreen.purchases[16].unlocked = 1;
            screen.getView().clearEnemies();
        }
    }

    public static void resetMenu() {
        String entry = new StringBuffer().append("").append(GameScreen.mode).append("@0").toString();
        GameScreen.history.addElement(entry);
        GameScreen.mode = 84;
        selectedIndex = 0;
        GameScreen.openStep = 1;
        GameScreen.loaded = true;
    }

    /**
     * Used by menu row 1; on success it adds 200 through advance, sets purchases[13], saves and
     * sets GameScreen.confirmed.
     */
    public static void grantSouls200(GameScreen screen) {
        boolean sent;
        if (sent = SmsPayment.askConfirm(GameScreen.midlet.display, GameScreen.midlet, "获得额外三界之魂200枚,", 2, 0, GameCanvas.gameId, new StringBuffer().append("##03").append(signSuffix).toString())) {
            screen.advance(200);
            GameScreen.purchases[13].unlocked = 1;
            new Saver(screen, GameScreen.midlet).start(false);
            GameScreen.showMessage("获得三界之魂200枚，谢谢！自动保存完毕", null);
            GameScreen.confirmed = true;
            return;
        }
        GameScreen.showMessage("信息发送失败，请重新发送。", null);
    }

    public static void exchangeSilver(GameScreen screen) {
        boolean sent;
        if (sent = SmsPayment.askConfirm(GameScreen.midlet.display, GameScreen.midlet, "银两不够，兑换10000银两，", 2, 0, GameCanvas.gameId, new StringBuffer().append("##06").append(signSuffix).toString())) {
            GameScreen.lastTime += 10000L;
            GameScreen.startTime += 10000L;
            GameScreen.purchases[15].unlocked = 1;
            new Saver(screen, GameScreen.midlet).start(false);
            GameScreen.showMessage("银两已经增加，谢谢！自动保存完毕", null);
            GameScreen.confirmed = true;
            return;
        }
        GameScreen.showMessage("信息发送失败，请重新发送。", null);
    }

    /**
     * screen.cursorIndex selects one of three sets and must be 0, 1 or 2. Each of the set's four
     * ids becomes an item through ItemTable.getItemData and createItem, then is added.
     */
    public static void buySetGear(GameScreen screen) {
        boolean sent;
        if (sent = SmsPayment.askConfirm(GameScreen.midlet.display, GameScreen.midlet, "购买顶级套装,", 2, 0, GameCanvas.gameId, new StringBuffer().append("##04").append(signSuffix).toString())) {
            // One item set per character choice
            int[][] sets = {
                {130, 215, 218, 221},
                {132, 217, 220, 223},
                {131, 216, 219, 222}
            };
            for (byte idx = 0; idx < sets[screen.cursorIndex].length; idx++) {
                screen.addItem(screen.createItem(sets[screen.cursorIndex][idx], ItemTable.getItemData(sets[screen.cursorIndex][idx], screen)));
            }
            new Saver(screen, GameScreen.midlet).start(false);
            Util.saveRecord(new StringBuffer().append(GameCanvas.gameId).append("jqtz").toString(), "true");
            GameScreen.showMessage("已经成功购买套装！自动保存完毕", null);
            return;
        }
        GameScreen.showMessage("信息发送失败，请重新发送。", null);
    }

    /**
     * On a sent message it adds 50 through advance and 2000 to lastTime and startTime, then
     * restores every member; otherwise the saved unit goes to Unit.startWait. pendingUnit is
     * cleared on both paths.
     */
    public static void reviveParty(GameScreen screen, Unit unit) {
        PromoMenu.pendingUnit = unit;
        boolean sent;
        if (sent = SmsPayment.askConfirm(GameScreen.midlet.display, GameScreen.midlet, "我方全体阵亡，发送短信可使我方全体复活，生命全满，本次战斗强制胜利，并可获赠50枚三界之魂以及2000银两", 2, 0, GameCanvas.gameId, new StringBuffer().append("##02").append(signSuffix).toString())) {
            screen.advance(50);
            GameScreen.lastTime += 2000L;
            GameScreen.startTime += 2000L;
            for (byte idx = 0; idx < screen.party.size(); idx++) {
                Unit member;
                (member = (Unit)screen.party.elementAt(idx)).isInBattle = true;
                member.hp = member.maxHp;
                member.energy = member.maxEnergy;
                member.itemList.removeAllElements();
                member.pendingDamage = 0;
                Unit.globalTimer = 0;
                Unit.resetState(member);
                // screen.pendingDamage may be shorter than the party, so a member's slot is
                // cleared only if it exists.
                if (idx < screen.pendingDamage.length) {
                    screen.pendingDamage[idx] = 0;
                }
                GameScreen.showMessage(new StringBuffer().append(screen.getUnitName(member, true)).append("已经复活").toString(), null);
            }
            screen.stepIndex = 1;
            PromoMenu.pendingUnit = null;
            return;
        }
        Unit.startWait(PromoMenu.pendingUnit);
        PromoMenu.pendingUnit = null;
    }

    /**
     * Resets purchaseCount so activation slots are checked from 0. A missing or empty record
     * leaves its field unchanged. Example: a jyfb record of 3 sets expMultiplier, expRate and
     * stepB all to 3, while non-numeric text makes Integer.parseInt throw NumberFormatException.
     */
    static void loadSavedState() {
        purchaseCount = 0;
        String savedMult;
        if ((savedMult = Util.loadRecord(new StringBuffer().append(GameCanvas.gameId).append("jyfb").toString())) != null && !savedMult.equals("")) {
            GameScreen.expMultiplier = Integer.parseInt(savedMult);
            GameScreen.stepB = GameScreen.expRate = Integer.parseInt(savedMult);
        }
        String savedNt;
        if ((savedNt = Util.loadRecord(new StringBuffer().append(GameCanvas.gameId).append("jynt").toString())) != null && !savedNt.equals("")) {
            GameScreen.dirty = true;
        }
        String savedKey;
        // Only the exact text 1 sets GameScreen.paused; any other value leaves it unchanged.
        if ((savedKey = Util.loadRecord(new StringBuffer().append(GameCanvas.gameId).append("key").toString())) != null && !savedKey.equals("") && savedKey.equals("1")) {
            GameScreen.paused = true;
        }
    }
}
