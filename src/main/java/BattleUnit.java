/*
 * Models one battle combatant: stats derived from the per-type table unitTypes and its level, a
 * 30-row table of skill ids and levels, seven equipment slots, a Vector of active effects and the
 * timers of its current battle action. recalcStats or setLevel rebuild stats from type, growth
 * table, equipment and talents, levelUp adds one level's gains, and refreshStats re-derives
 * current values after effects change. A battle action starts with a start method (startAttack,
 * startBattle for skills, startHeal, startAdvance, startWait, startEscape) that sets phaseTimer;
 * update then runs each tick until resetState returns the unit to phase 0. draw renders the same
 * phase and also advances some timers. The sub-phase counters globalPhase and globalTimer are
 * static and shared by every unit, and only some start methods reset them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleUnit {
	/**
	 * A ResourceRegistry is built with the game before the static lookup; the instance itself is
	 * discarded, so only the effect of its construction matters.
	 */
	public static Animation getAnimation(int typeId, GameScreen game) {
		new ResourceRegistry(game);
		return ResourceRegistry.getResource(typeId);
	}

	/**
	 * With the canvas cache on, the hit sprite comes from the registry entry of the type's group
	 * and is built on first use as frame set 0 of the entry's path, then kept in entry.fallback.
	 * releaseUnusedResources frees it together with the entry's main animation. With the cache
	 * off, this returns the same animation as getAnimation.
	 */
	public static Animation getHitAnimation(int typeId, GameScreen game) {
		ResourceEntry entry = null;
		new ResourceRegistry(game);
		ResourceSpec spec = null;
		Animation animation = null;
		if (GameScreen.canvas.useCache) {
			spec = BattleUnit.unitTypes[typeId];
			entry = ResourceRegistry.findEntry(spec.groupId);
			if (entry.fallback == null) {
				entry.fallback = new Animation(entry.path, 0);
			}
			animation = entry.fallback;
		} else {
			animation = ResourceRegistry.getResource(typeId);
		}
		return animation;
	}

	/**
	 * A new unit starts at level 1 with empty skill rows, an empty effect list and isInBattle
	 * true; its stats stay zero until recalcStats or setLevel runs.
	 */
	public BattleUnit(GameScreen game, int typeId) {
		effects = new Vector();
		isFrontline = false;
		isDefending = false;
		spare2 = 0;
		isAnimating = false;
		skillCountRegular = 0;
		skillCountSpecial = 0;
		spare1 = 0;
		statValues = new short[8];
		for (int i = 0; i < flags.length; i++) {
			flags[i] = false;
		}
		// baseTypeId keeps the type applyGrowth uses to index the talent table, even if typeId
		// later changes.
		this.typeId = typeId;
		baseTypeId = this.typeId;
		// initSlots reads unitTypes[typeId], so it must run after typeId is assigned above.
		initSlots(this);
		this.game = game;
		selected = false;
		level = 1;
		// Column 0 holds the skill id, and -1 marks a free row for hasSkill, addSkill,
		// upgradeSkill and hasAnySkill; column 1, the level, stays 0.
		for (int i = 0; i < skillSlots.length; i++) {
			skillSlots[i][0] = -1;
		}
		itemList = new Vector();
		isInBattle = true;
		xpPool = 0;
		// levelCost is the XP the current level needs; levelUp subtracts it from xpPool and
		// recomputes it for the new level.
		levelCost = GameScreen.computeValue(level);
	}

	/**
	 * Scans column 0 of every row; a skillId of -1 matches any free row, so it then reports
	 * whether a free row exists.
	 */
	static boolean hasSkill(BattleUnit unit, int skillId) {
		for (int i = 0; i < unit.skillSlots.length; i++) {
			if (skillId == unit.skillSlots[i][0]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears every row holding skillId and lowers the special count for ids 15 to 23, the regular
	 * count otherwise. found ends at the last matching row, and only that row is moved to the end,
	 * keeping occupied rows packed at the front.
	 */
	static void removeSkill(BattleUnit unit, int skillId) {
		byte found = -1;
		for (byte slot = 0; slot < unit.skillSlots.length; slot = (byte) (slot + 1)) {
			if (skillId != unit.skillSlots[slot][0]) {
				continue;
			}
			unit.skillSlots[slot][0] = -1;
			unit.skillSlots[slot][1] = 0;
			if ((skillId >= 15) && (skillId <= 23)) {
				unit.skillCountSpecial--;
			} else {
				unit.skillCountRegular--;
			}
			found = slot;
		}
		if (found != -1) {
			// move the freed slot to the end and close the gap
			int[] freed = unit.skillSlots[found];
			// Row arrays are shifted by reference. With ids [4, 9, 12, -1, ...], removing 9 gives
			// [4, 12, -1, ..., cleared row], and the freed array object is reused as the last row.
			for (byte slot = found; slot < unit.skillSlots.length - 1; slot = (byte) (slot + 1)) {
				unit.skillSlots[slot] = unit.skillSlots[(slot + 1)];
			}
			unit.skillSlots[unit.skillSlots.length - 1] = freed;
		}
	}

	/**
	 * Puts skillId and skillLevel in the first free row. It returns false when the regular count
	 * has reached 30, when the skill is already held, or when no row is free.
	 */
	static boolean addSkill(BattleUnit unit, int skillId, int skillLevel) {
		// The check uses the regular count even when skillId is a special one (15 to 23).
		if (unit.skillCountRegular >= 30) {
			return false;
		}
		if (hasSkill(unit, skillId)) {
			return false;
		}
		for (int i = 0; i < unit.skillSlots.length; i++) {
			if (unit.skillSlots[i][0] != -1) {
				continue;
			}
			unit.skillSlots[i][0] = skillId;
			unit.skillSlots[i][1] = skillLevel;
			if ((skillId >= 15) && (skillId <= 23)) {
				unit.skillCountSpecial++;
			} else if (unit.skillCountRegular <= 30) {
				unit.skillCountRegular++;
			}
			return true;
		}
		return false;
	}

	/**
	 * Raises the level of a held skill by one, or adds an absent skill to the first free row.
	 * Example: a held skill at level 2 becomes level 3 and no count changes. It returns false at
	 * 30 regular skills or when no row matches.
	 */
	static boolean upgradeSkill(BattleUnit unit, int skillId) {
		if (unit.skillCountRegular >= 30) {
			return false;
		}
		int wanted = -1;
		// An absent skill leaves wanted at -1, so the loop takes the first empty row and the new
		// level becomes that row's old level + 1. A row cleared by removeSkill or never used holds
		// 0, so the new skill gets level 1. A count goes up only when a new skill is added, not
		// on upgrades of a skill already held.
		if (hasSkill(unit, skillId)) {
			wanted = skillId;
		}
		for (int j = 0; j < unit.skillSlots.length; j++) {
			if (unit.skillSlots[j][0] != wanted) {
				continue;
			}
			unit.skillSlots[j][0] = skillId;
			unit.skillSlots[j][1]++;
			if (wanted == -1 && (skillId >= 15) && (skillId <= 23)) {
				unit.skillCountSpecial++;
			} else if (wanted == -1 && unit.skillCountRegular <= 30) {
				unit.skillCountRegular++;
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the type's category, the same value initSlots puts in slotTypes[0].
	 */
	static int getTypeCost(int typeId) {
		return unitTypes[typeId].category;
	}

	/**
	 * Returns 1 when any row holds a skill id and 0 when all rows are free, as an int rather than
	 * a boolean.
	 */
	static int hasAnySkill(BattleUnit unit) {
		for (int i = 0; i < unit.skillSlots.length; i++) {
			if (unit.skillSlots[i][0] == -1) {
				continue;
			}
			return 1;
		}
		return 0;
	}

	/**
	 * Rebuilds every stat from scratch: type base value plus growth per level above 1, carried
	 * damage through resetHp, then equipment bonuses, then talents for types below 5. Example:
	 * base hp 100, growth 10, level 5 gives maxHpBase 100 + 10 * 4 = 140.
	 */
	static void recalcStats(BattleUnit unit) {
		unit.levelCost = GameScreen.computeValue(unit.level);
		int type = unit.typeId;
		new ResourceRegistry(unit.game);
		// values holds eight base stats in the order hp, energy, attack, power, shield, evade,
		// critical, defense, the same order as the growth rows and the equipment bonus array.
		int[] baseValues = new int[8];
		for (int i = 0; i < baseValues.length; i++) {
			baseValues[i] = unitTypes[type].values[i];
		}
		int[] growth;
		int[] bonus = new int[6];
		// Each type below the last growth row has its own row; every later type shares the last
		// row and also gets level-squared bonuses.
		if (unit.typeId < GameScreen.growthTable.length - 1) {
			growth = GameScreen.growthTable[unit.typeId];
		} else {
			growth = GameScreen.growthTable[(GameScreen.growthTable.length - 1)];
			// At level 10 the bonuses are 500, 100, 100, 100, 50 and 50.
			bonus[0] = (5 * unit.level * unit.level);
			bonus[1] = (unit.level * unit.level);
			bonus[2] = (unit.level * unit.level);
			bonus[3] = (unit.level * unit.level);
			bonus[4] = (unit.level * unit.level / 2);
			bonus[5] = (unit.level * unit.level / 2);
		}
		// The bonus slots map to stats out of index order: bonus[1] goes to hp, bonus[2] to
		// energy, bonus[3] to attack, bonus[0] to power, bonus[4] to shield and bonus[5] to evade.
		unit.maxHpBase = (baseValues[0] + growth[0] * (unit.level - 1) + bonus[1]);
		unit.energyBase = (baseValues[1] + growth[1] * (unit.level - 1) + bonus[2]);
		unit.attackBase = (baseValues[2] + growth[2] * (unit.level - 1) + bonus[3]);
		unit.powerBase = (baseValues[3] + growth[3] * (unit.level - 1) + bonus[0]);
		unit.shieldBase = (baseValues[4] + growth[4] * (unit.level - 1) + bonus[4]);

		unit.criticalBase = (baseValues[6] + growth[6] * (unit.level - 1));
		unit.defenseBase = (baseValues[7] + growth[7] * (unit.level - 1));
		unit.evadeBase = (baseValues[5] + growth[5] * (unit.level - 1) + bonus[5]);
		// resetHp has to run after the bases are set and before equipment is applied, so equipment
		// bonuses stack onto freshly reset current values instead of onto the old ones.
		resetHp(unit, false);
		for (int i = 0; i < unit.equipment.length; i++) {
			applyEquipment(unit, unit.equipment[i]);
		}
		// Talents apply here for types below 5, after equipment, so talent percentages include
		// equipment bonuses; refreshStats applies talents only below type 3 and before equipment.
		if (unit.typeId < 5) {
			applyGrowth(unit);
		}
		// Carried damage can push a current value below zero when a base shrinks; such values are
		// raised to 1.
		if (unit.hp < 0) {
			unit.hp = 1;
		}
		if (unit.energy < 0) {
			unit.energy = 1;
		}
		if (unit.morale < 0) {
			unit.morale = 1;
		}
	}

	/**
	 * Adds one level's growth straight onto current, maximum and base values. Talent percentages
	 * and effects are not recomputed here; that waits for recalcStats or refreshStats.
	 */
	static void levelUp(BattleUnit unit) {
		// A type below 5 at maxLevel only spends levelCost from xpPool, floored at 0, and keeps
		// its level and stats.
		if ((unit.typeId < 5) && (unit.level == maxLevel)) {
			unit.xpPool = (unit.xpPool - unit.levelCost);
			if (unit.xpPool < 0) {
				unit.xpPool = 0;
			}
			return;
		}
		unit.level = (unit.level + 1);
		// Levelling up sets isInBattle, which brings a defeated unit back into play.
		unit.isInBattle = true;
		unit.xpPool = (unit.xpPool - unit.levelCost);
		if (unit.xpPool < 0) {
			unit.xpPool = 0;
		}
		// The cost is recomputed after the increment, so it is the cost of the next level.
		unit.levelCost = GameScreen.computeValue(unit.level);
		int[] extra = new int[8];
		int[] growth;

		if (unit.typeId < GameScreen.growthTable.length - 1) {

			growth = GameScreen.growthTable[unit.typeId];
		} else {

			growth = GameScreen.growthTable[(GameScreen.growthTable.length - 1)];
			// L² − (L−1)² equals 2L − 1. At new level 10: extra hp 19 + 90 = 109, extra energy 109
			// * 35 / 100 = 38, extra attack 109 * 17 / 100 + 5 = 23.
			int extraHp = unit.level * unit.level
					- (unit.level - 1) * (unit.level - 1)
					+ 90;
			extra[0] = extraHp;
			extra[1] = (extraHp * 35 / 100);
			extra[2] = (extraHp * 17 / 100 + 5);
		}
		// Index j follows the stat order of the base values. Each growth entry j also reads
		// extra[j], which has 8 entries, so a growth row longer than 8 would overrun it.
		for (int j = 0; j < growth.length; j++) {
			int k = growth[j] + extra[j];
			// With game.rewarded set, every gain is doubled; for example a growth of 12 adds 24.
			if (unit.game.rewarded) {
				k <<= 1;
			}
			switch (j) {
			case 0:
				unit.hp += k;
				unit.maxHp += k;
				unit.maxHpBase += k;
				break;
			case 1:
				unit.energy += k;
				unit.maxEnergy += k;
				unit.energyBase += k;
				break;
			case 2:
				unit.attack += k;
				unit.attackBase += k;
				break;
			case 3:
				unit.power += k;
				unit.powerBase += k;
				break;
			case 4:
				unit.shield += k;
				unit.shieldBase += k;
				break;
			case 5:
				unit.evade += k;
				unit.evadeBase += k;
				break;
			case 6:
				unit.critical += k;
				unit.criticalBase += k;
				break;
			case 7:
				unit.defense += k;
				unit.defenseBase += k;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Layout: [0] type category, [1] = 3, [2] = 4, [3] = typeId + 5, [4..6] = 8. equipment has one
	 * entry per slot, null while empty.
	 */
	private static void initSlots(BattleUnit unit) {
		unit.slotTypes = new int[7];
		unit.equipment = new ItemTable[7];
		unit.slotTypes[0] = unitTypes[unit.typeId].category;

		// slotTypes.length - 4 is 3, so only indexes 1 and 2 are set here, to 3 and 4.
		for (int i = 1; i < unit.slotTypes.length - 4; i++) {
			unit.slotTypes[i] = (i + 2);
		}
		// Slot 3 depends on the unit's own type; for example type 2 gives slot type 7.
		unit.slotTypes[3] = (unit.typeId + 5);
		unit.slotTypes[4] = 8;
		unit.slotTypes[5] = 8;
		unit.slotTypes[6] = 8;
	}

	/**
	 * Maps the item's slot type to an equipment index: 0 to 2 give 0, 3 and 4 give 1 and 2
	 * (matching slotTypes[1] = 3 and slotTypes[2] = 4), 5 to 7 give 3, and 8 gives -2. Values
	 * above 8 are returned unchanged.
	 */
	static int getItemSlot(ItemTable item, int templateId) {
		int slot;
		// Only item.level % 100 indexes the template levels; a level of 105 reads entry 5.
		if ((slot = ItemTable.templates[templateId].levels[(item.level % 100)].slotType) < 3) {
			slot = 0;
		} else if (slot < 5) {
			slot -= 2;
		} else if (slot < 8) {
			slot = 3;
		} else if (slot == 8) {
			slot = -2;
		}
		return slot;
	}

	/**
	 * Slot types 0 to 2 and 5 to 7 match only the slot equal to slotType % 3, so type 5 fits slot
	 * 2 and type 1 fits slot 1; every other slot type matches any slot.
	 */
	static boolean matchesSlot(ItemTable item, int templateId, int slot) {
		byte slotType;
		if ((slotType = ItemTable.templates[templateId].levels[(item.level % 100)].slotType) < 3) {
			if (slotType % 3 == slot) {
				return true;
			}
			return false;
		}
		if ((slotType >= 5) && (slotType <= 7)) {
			if (slotType % 3 == slot) {
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * Types below 5 take the level directly and get a full recalcStats. Other types replay levelUp
	 * from level 0, so each step's growth is added onto whatever stats the unit already holds and
	 * levelCost is drawn from xpPool each time.
	 */
	static void setLevel(BattleUnit unit, int newLevel) {
		if (unit.typeId < 5) {
			unit.level = newLevel;
			recalcStats(unit);
		} else {
			// The maxLevel stop in levelUp applies only to types below 5, so this loop ends once
			// level reaches newLevel.
			unit.level = 0;
			while ((unit.level < newLevel)) {
				levelUp(unit);
			}
		}
	}

	/**
	 * Starts a skill cast (phase 6). It builds the formation view for skillId, parses the skill
	 * script into steps, creates one particle per target and repeat count with its delay and
	 * position, sets the cast timers, and for special skills fills the effect layer with random
	 * particles.
	 */
	static void startBattle(BattleUnit unit, int skillId, BadgeDrawer[] skills, int unused, BattleUnit[] targets,
			int side, boolean playerSide, boolean boss) {
		unit.frame = 0;
		unit.isPlayerSide = playerSide;
		unit.formation = null;
		unit.formation = new ItemView(unit.game, skillId);
		ItemView view = unit.formation;
		// The active player casts with direction 1 and every other caster with -1; a mirrored step
		// flips this for its own particles.
		int direction = unit == unit.game.activePlayer ? 1 : -1;
		view.targets = targets;
		view.script = new SkillStep(view.game);
		SkillStep script = view.script;
		new SkillData(view.game);
		// The script is a comma separated list of text keys, each read through canvas.readText
		// into a block of fields.
		String text = SkillData.getSkillScript(view.skillId);
		int start = 0;
		int commas = 0;
		// The step array is sized from the comma count: "a,b,c" has two commas and gets three
		// steps.
		for (byte b = 0; b < text.length(); b++) {
			if (text.substring(b, b + 1).equals(",")) {
				commas++;
			}
		}
		script.steps = new SkillStep[commas + 1];
		int parsed = 0;
		int stepCount;
		// parse every comma separated step block of the skill script
		while (true) {
			int end;
			// Each pass takes the text up to the next comma as a key and moves start past that
			// comma; the last key runs to the end of the text.
			if ((end = text.indexOf(",", start)) == -1) {
				end = text.length();
			}
			String key = text.substring(start, end);
			start = end + 1;
			String block;
			// A missing or empty block stops parsing with stepCount 0, so no particles are built
			// even if earlier steps parsed.
			if ((block = GameScreen.canvas.readText(key)) == null || block.equals("")) {
				stepCount = 0;
				break;
			}
			int initPos = block.indexOf("<init>", 0);
			String body = block.substring(initPos + 1, block.indexOf("</init>", initPos));
			SkillStep[] steps = script.steps;
			SkillStep step = new SkillStep(script.game);
			// Each field is found by its tag, and its value runs from the colon after the tag to
			// the next CRLF, so every field line has to end with "\r\n".
			int namePos = body.indexOf(":", body.indexOf("@name:", 0));
			String name = body.substring(namePos + 1, body.indexOf("\r\n", namePos));
			step.animation = new Animation(name);
			// The placement checks run in order, and a later match overrides an earlier one; a
			// body holding both @middle and @randomall ends as "randomall".
			if (body.indexOf("@middle", 0) != -1) {
				step.placement = "middle";
			}
			if (body.indexOf("@randomtop!", 0) != -1) {
				step.placement = "randomTop";
			}
			if (body.indexOf("@randombottom!", 0) != -1) {
				step.placement = "randomBottom";
			}
			if (body.indexOf("@randommiddle!", 0) != -1) {
				step.placement = "randomMiddle";
			}
			if (body.indexOf("@randomtopleft!", 0) != -1) {
				step.placement = "randomTopLeft";
			}
			if (body.indexOf("@randomall", 0) != -1) {
				step.placement = "randomall";
			}
			if (body.indexOf("@myOwn", 0) != -1) {
				step.mirrored = true;
			}
			int countPos = body.indexOf(":", body.indexOf("@count", 0));
			// count and frame are parsed with Integer.parseInt, which throws NumberFormatException
			// when the text between the colon and CRLF is not a number.
			step.count = Integer.parseInt(body.substring(countPos + 1, body.indexOf("\r\n", countPos)));
			int framePos = body.indexOf(":", body.indexOf("@frame", 0));
			step.delay = Integer.parseInt(body.substring(framePos + 1, body.indexOf("\r\n", framePos)));
			steps[parsed] = step;
			parsed++;
			// end still points at the comma just consumed, so this search finds it and keeps
			// looping until the last key is parsed. For "a,b" the first pass sees a comma at 1;
			// the second finds none after 3 and sets stepCount to 2.
			if (text.indexOf(",", end) == -1) {
				stepCount = parsed;
				break;
			}
		}
		// Direction and phase are reset for every step, and phase 2 tells update that the
		// particles have not started yet.
		for (byte s = 0; s < stepCount; s++) {
			view.direction = direction;
			view.phase = 2;
			// view.particles is reassigned on every step, so after the loop it holds the particles
			// built for the last parsed step.
			view.particles = new SkillParticle[view.script.steps[s].count * view.targets.length];
			if (view.script.steps[s].mirrored) {
				if (view.direction == -1) {
					view.direction = 1;
				} else if (view.direction == 1) {
					view.direction = -1;
				}
			}
			for (int t = 0; t < view.targets.length; t++) {
				for (int p = 0; p < view.script.steps[s].count; p++) {
					SkillParticle particle;
					(particle = new SkillParticle()).delay = p * view.script.steps[s].delay;
					// Particles are stored target by target: with count 3, target 1's third
					// particle sits at 1 * 3 + 2 = 5.
					view.particles[t * view.script.steps[s].count + p] = particle;
					SkillParticle placed = view.particles[t * view.script.steps[s].count + p];
					BattleUnit target = view.targets[t];
					SkillStep step = view.script.steps[s];
					int posX = target.posX;
					int posY = target.posY;
					int width = target.spriteWidth;
					int height = target.spriteHeight;
					// Positions start at the target's posX/posY. "middle" keeps them, randomTop
					// adds a random x offset only, randomBottom sets y two thirds down,
					// randomMiddle half way down, and randomTopLeft shifts right by the width only
					// for direction -1.
					if (!step.placement.equals("middle")) {
						if (step.placement.equals("randomall")) {
							posX += Util.randomInt(GameScreen.random, width);
							// height / 3 << 1 is two thirds of the height: 60 gives 40.
							posY += Util.randomInt(GameScreen.random, height / 3 << 1);
						} else if (step.placement.equals("randomTop")) {
							posX += Util.randomInt(GameScreen.random, width);
						} else if (step.placement.equals("randomBottom")) {
							posX += Util.randomInt(GameScreen.random, width);
							posY += height / 3 << 1;
						} else if (step.placement.equals("randomMiddle")) {
							posX += Util.randomInt(GameScreen.random, width);
							posY += height / 2;
						} else if (step.placement.equals("randomTopLeft") && view.direction == -1) {
							posX += width;
						}
					}
					placed.x = posX;
					placed.y = posY;
				}
			}
		}
		// phaseTimer 6 selects the skill case in update and draw. skillTimer 10 is the number of
		// passes the effect step makes, and several effects act only on the pass where it is still
		// 10.
		unit.phaseTimer = 6;
		unit.cooldown = 20;
		unit.skillTimer = 10;
		// items is read by index together with game.skillTargets, so entry n describes the effect
		// on target n.
		unit.items = skills;
		unit.pendingDamage = 0;
		unit.frameTick = 0;
		GameScreen.specialEffectId = -1;
		// Special skills start at globalPhase 10, a 16-tick intro in update during which draw
		// shows specialAnimation frame skillId - 15; skill 17 shows frame 2.
		if (GameScreen.isSpecialSkill(skillId)) {
			globalPhase = 10;
			GameScreen.specialEffectId = (byte) (skillId - 15);
			EffectLayer layer;
			(layer = unit.game.effectLayer).particles = new int[Util.randomInt(GameScreen.random, 20) + 120][5];
			int[] colors = {14090240, 16750080, 16774400, 16741120};
			for (int i = 0; i < layer.particles.length; i++) {
				layer.particles[i][0] = Util.randomInt(GameScreen.random, ScreenInfo.width + 70);
				layer.particles[i][1] = Util.randomInt(GameScreen.random, ScreenInfo.height);
				layer.particles[i][2] = Util.randomInt(GameScreen.random, 20) + 70;
				layer.particles[i][3] = colors[Util.randomInt(GameScreen.random, 4)];
				layer.particles[i][4] = Util.randomInt(GameScreen.random, 15) + 5;
			}
		} else {
			globalPhase = 0;
		}
		// globalTimer is shared, so restarting it here also restarts any timing another unit is
		// reading from it.
		globalTimer = 0;
		unit.targetIndex = -1;
		unit.isBoss = boss;
		unit.battleSide = side;
	}

	/**
	 * Queues a popup on effects. An hp popup also applies amount through changeHp; an energy popup
	 * only displays, and callers change energy themselves.
	 */
	private static void addHpPopup(BattleUnit unit, int amount, boolean energy) {
		HpPopup popup;
		(popup = new HpPopup()).energy = energy;
		popup.playerSide = unit.isPlayerSide;
		popup.amount = amount;
		unit.effects.addElement(popup);
		if (!energy) {
			changeHp(unit, amount);
		}
	}

	/**
	 * Puts every non-null unit into phase 12, whose update case cycles frames and does not call
	 * resetState, so the units stay there until a caller changes phaseTimer.
	 */
	static void resetGroup(BattleUnit[] units) {
		globalPhase = 0;
		globalTimer = 0;
		for (byte b = 0; b < units.length; b++) {
			if (units[b] != null) {
				units[b].phaseTimer = 12;
				units[b].frame = 0;
				units[b].frameTick = 0;
			}
		}
	}

	/**
	 * Phase 7 moves the unit's offset forward 15 per tick until it passes its frame width plus 30,
	 * then sets phase 8, which has no case in update or draw.
	 */
	static void startAdvance(BattleUnit unit, int side) {
		unit.battleSide = side;
		unit.targetIndex = -1;
		unit.phaseTimer = 7;
	}

	/**
	 * Returns the unit to idle phase 0 and clears the global special effect id, but leaves
	 * globalPhase and globalTimer as they are.
	 */
	static void resetState(BattleUnit unit) {
		unit.targetIndex = -1;
		unit.cooldown = 0;
		unit.phaseTimer = 0;
		unit.frame = 0;
		unit.frameTick = 0;
		unit.isBoss = false;
		unit.isPlayerSide = false;
		GameScreen.specialEffectId = -1;
	}

	/**
	 * Starts a melee attack (phase 1) whose damage is stored in pendingDamageAmount and dealt when
	 * the attack frame lands in update. hp changes by the amount as given, so a hit is passed as a
	 * negative value.
	 */
	static void startAttack(BattleUnit unit, int damage, boolean playerSide, int side, boolean boss) {
		globalPhase = 0;
		globalTimer = 0;
		unit.isPlayerSide = playerSide;
		unit.targetIndex = -1;
		unit.phaseTimer = 1;
		unit.battleSide = side;
		unit.isBoss = boss;
		// Type 1 carrying effect 33 deals half as much again: -40 becomes -60.
		if (unit.typeId == 1 && hasEffect(unit, 33)) {
			damage = damage * 3 / 2;
		}
		unit.pendingDamageAmount = damage;
		unit.frame = 0;
		unit.frameTick = 0;
	}

	/**
	 * Matches on effect id; a null itemList, as left by startDeath on a linked unit, counts as
	 * holding no effects.
	 */
	static boolean hasEffect(BattleUnit unit, int effectId) {
		if (unit.itemList == null) {
			return false;
		}
		for (byte b = 0; b < unit.itemList.size(); b++) {
			BadgeDrawer effect;
			if ((effect = (BadgeDrawer) unit.itemList.elementAt(b)).id == effectId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the level of the first effect with this id, or 1 when it is absent or itemList is
	 * null. An effect 35 whose value is 200 reports 200 instead of its level.
	 */
	static int getEffectLevel(BattleUnit unit, int effectId) {
		if (unit.itemList == null) {
			return 1;
		}
		for (byte b = 0; b < unit.itemList.size(); b++) {
			BadgeDrawer effect;
			if ((effect = (BadgeDrawer) unit.itemList.elementAt(b)).id == effectId) {
				if (effect.id == 35 && effect.value == 200) {
					return 200;
				}
				return effect.level;
			}
		}
		return 1;
	}

	/**
	 * Compares object identity, not id, so it tells whether this exact BadgeDrawer was already
	 * applied; the skill effect step uses it to avoid applying the same item twice.
	 */
	private static boolean containsEffect(BattleUnit unit, BadgeDrawer effect) {
		if (unit.itemList == null) {
			return false;
		}
		for (byte b = 0; b < unit.itemList.size(); b++) {
			BadgeDrawer current;
			if ((current = (BadgeDrawer) unit.itemList.elementAt(b)) == effect) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An effect with the same id is replaced: the new one is appended, then removeElement drops
	 * the first element equal to the old one. It returns false only when itemList is null.
	 */
	static boolean addEffect(BattleUnit unit, BadgeDrawer effect) {
		if (unit.itemList == null) {
			return false;
		}
		for (byte b = 0; b < unit.itemList.size(); b++) {
			BadgeDrawer current;
			if ((current = (BadgeDrawer) unit.itemList.elementAt(b)).id == effect.id) {
				unit.itemList.addElement(effect);
				unit.itemList.removeElement(current);
				return true;
			}
		}
		unit.itemList.addElement(effect);
		return true;
	}

	/**
	 * Returns the first effect in itemList whose id is 28, or null when there is none or itemList
	 * is null; callers read its value as a percentage of the target's power.
	 */
	private static BadgeDrawer findEffect(BattleUnit unit, int effectId) {
		if (unit.itemList == null) {
			return null;
		}
		for (byte b = 0; b < unit.itemList.size(); b++) {
			BadgeDrawer effect;
			if ((effect = (BadgeDrawer) unit.itemList.elementAt(b)).id == 28) {
				return effect;
			}
		}
		return null;
	}

	/**
	 * Removes only the first effect with the id; a null itemList is left alone.
	 */
	static void removeEffect(BattleUnit unit, int effectId) {
		if (unit.itemList == null) {
			return;
		}
		for (byte b = 0; b < unit.itemList.size(); b++) {
			BadgeDrawer effect;
			if ((effect = (BadgeDrawer) unit.itemList.elementAt(b)).id == effectId) {
				unit.itemList.removeElementAt(b);
				return;
			}
		}
	}

	/**
	 * Applies a hit to unit. Effects 3, 26 and 32 are removed from the victim, the attacker's side
	 * flag is recorded, the victim enters phase 2 for the 20 ticks of animTimer, and the amount is
	 * shown and, unless energyOnly, applied to hp.
	 */
	private static void takeDamage(BattleUnit unit, int amount, BadgeDrawer source, boolean playerHit,
			boolean energyOnly) {
		unit.game.playerHit = playerHit;
		unit.isPlayerSide = playerHit;
		removeEffect(unit, 3);
		removeEffect(unit, 26);
		removeEffect(unit, 32);
		// Only hp damage (negative) to a unit on battleSide -1 can be shared or cancelled.
		if (amount < 0 && unit.battleSide == -1 && !energyOnly) {
			// an ally with effect 31 takes over part of the damage
			BattleUnit guard;
			// The first player unit with effect 31 takes a share of the hit unless it has the
			// victim's type. With amount -100 and a share of 30, the guard loses 30 and the
			// victim's amount becomes -70.
			if ((guard = findWithEffect(unit.game.playerUnits, 31)) != null && guard.typeId != unit.typeId) {
				addHpPopup(guard, amount * ItemView.getSkillValue(5, unit.game, getEffectLevel(guard, 31)) / 100, false);
				amount = amount * (100 - ItemView.getSkillValue(5, unit.game, getEffectLevel(guard, 31))) / 100;
			}
			// Effect 38 zeroes the victim's remaining damage after the guard has taken its share.
			if (hasEffect(unit, 38)) {
				amount = 0;
			}
		}
		unit.phaseTimer = 2;
		unit.animTimer = 20;
		unit.pendingDamage = amount;
		addHpPopup(unit, unit.pendingDamage, energyOnly);
	}

	static boolean isEnabled() {
		return true;
	}

	/**
	 * Phase 3 plays the death animation frame by frame through idleTimer. When a unit on
	 * battleSide -1 dies, the first player unit carrying effect 32 loses its whole effect list,
	 * which is set to null rather than emptied.
	 */
	static void startDeath(BattleUnit unit) {
		unit.targetIndex = -1;
		unit.phaseTimer = 3;
		unit.idleTimer = 0;
		BattleUnit linked;
		if (unit.battleSide == -1 && (linked = findWithEffect(unit.game.playerUnits, 32)) != null) {
			linked.itemList = null;
		}
	}

	/**
	 * Returns the first non-null unit holding the effect, or null.
	 */
	private static BattleUnit findWithEffect(BattleUnit[] units, int effectId) {
		for (byte b = 0; b < units.length; b++) {
			if (units[b] != null && hasEffect(units[b], effectId)) {
				return units[b];
			}
		}
		return null;
	}

	/**
	 * Advances the unit's current action by one tick according to phaseTimer. Sub-steps are
	 * tracked in the shared globalPhase and globalTimer, and finished actions call resetState to
	 * return to phase 0.
	 */
	public static void update(BattleUnit unit) {
		switch (unit.phaseTimer) {
		case 1: {
			// melee attack
			if (globalPhase == 0) {
				// Phase 0 adds 10 per tick, so it lasts two ticks; draw slides the body by
				// globalTimer during it.
				if ((globalTimer += 10) >= 20) {
					globalTimer = 0;
					globalPhase = 1;
				}
				break;
			}
			if (globalPhase == 1) {
				// Phases 1 and 2 run 7 and 6 ticks, counting from 0 until the timer passes 6 and
				// 5.
				if (++globalTimer > 6) {
					globalTimer = 0;
					globalPhase = 2;
				}
				break;
			}
			if (globalPhase == 2) {
				if (++globalTimer > 5) {
					globalTimer = 0;
					unit.frameTick = 0;
					globalPhase = 3;
					// Type 1 attacks with frame set 2, every other type with frame set 1.
					if (unit.typeId == 1) {
						unit.frame = 2;
						break;
					}
					unit.frame = 1;
				}
				break;
			}
			if (globalPhase == 3) {
				globalTimer++;
				int advanced = 0;
				// frameTick advances on two of every three global ticks.
				if (GameScreen.tick % 3 > 0) {
					unit.frameTick++;
					advanced = 1;
				}
				FrameRect rect;
				// Every advancing tick whose current frame has a non-empty rectangle shakes the
				// screen and deals pendingDamageAmount to the opposing active unit, so an attack
				// animation with several such frames hits several times.
				if ((rect = Animation.getFrame(getAnimation(unit.typeId, unit.game), unit.frame, unit.frameTick)) != null
						&& rect.width > 0 && rect.height > 0 && advanced != 0) {
					unit.game.shakeTimer = 5;
					if (unit == unit.game.activePlayer) {
						takeDamage(unit.game.activeEnemy, unit.pendingDamageAmount, null, unit.isPlayerSide, false);
					} else if (unit == unit.game.activeEnemy) {
						takeDamage(unit.game.activePlayer, unit.pendingDamageAmount, null, unit.isPlayerSide, false);
					}
				}
				// At the end of the attack frames globalPhase becomes 4, which has no branch of
				// its own and falls to the idle playback below.
				if (unit.frameTick >= Animation.getFrameCount(getAnimation(unit.typeId, unit.game), unit.frame)) {
					unit.frameTick = 0;
					globalPhase = 4;
					unit.frame = 0;
				}
				break;
			}
			// Phase 5 steps globalTimer every other tick through the frames of the current set,
			// then returns to phase 3 with frame set 1.
			if (globalPhase == 5) {
				if (GameScreen.tick % 2 == 0) {
					globalTimer++;
				}
				unit.frameIndex = globalTimer % Animation.getFrameCount(getAnimation(unit.typeId, unit.game), unit.frame);
				if (globalTimer >= Animation.getFrameCount(getAnimation(unit.typeId, unit.game), unit.frame)) {
					globalTimer = 0;
					globalPhase = 3;
					unit.frame = 1;
					unit.frameIndex = 0;
				}
				break;
			}
			// A single-frame idle animation advances every 20 ticks and a longer one on two of
			// every three ticks; when it ends, the attack is finished.
			if (Animation.getFrameCount(getAnimation(unit.typeId, unit.game), unit.frame) <= 1) {
				if (GameScreen.tick % 20 == 0) {
					unit.frameTick++;
				}
			} else if (GameScreen.tick % 3 > 0) {
				unit.frameTick++;
			}
			if (unit.frameTick >= Animation.getFrameCount(getAnimation(unit.typeId, unit.game), unit.frame)) {
				BattleUnit target = null;
				if (unit == unit.game.activePlayer) {
					target = unit.game.activeEnemy;
				} else if (unit == unit.game.activeEnemy) {
					target = unit.game.activePlayer;
				}
				// A target with effect 25 or 28 strikes back. Effect 25 uses target attack times a
				// skill value percentage, so attack 200 at 25 costs the attacker 50 hp; effect 28
				// uses target power times that effect's value percentage.
				if (hasEffect(target, 25) || hasEffect(target, 28)) {
					int counter;
					if (hasEffect(target, 25)) {
						counter = target.attack * ItemView.getSkillValue(3, unit.game, getEffectLevel(target, 25)) / 100;
					} else {
						counter = target.power * findEffect(target, 28).value / 100;
					}
					addHpPopup(unit, -counter, false);
				}
				unit.acted = true;
				resetState(unit);
			}
			break;
		}
		case 2:
		case 5:
		case 9: {
			// being hit
			if (GameScreen.tick % 3 > 0) {
				unit.frameTick++;
				if (unit.frameTick >= Animation.getFrameCount(getAnimation(unit.typeId, unit.game), unit.frame)) {
					unit.frameTick = 0;
				}
			}
			unit.animTimer--;
			if (unit.animTimer <= 0) {
				unit.game.playerHit = false;
				unit.pendingDamage = 0;
				// A unit still in battle after the hit simply returns to idle.
				if (unit.isInBattle) {
					resetState(unit);
					break;
				}
				// A defeated party member can be offered a revive when revives are enabled,
				// gameMode is not 8 and checkFinished(true) is false. With free revives the dialog
				// opens directly; otherwise it opens when reviveCount is above 0 or the stored
				// record reads "true", and the unit dies otherwise.
				if (unit.game.partyMembers.indexOf(unit) != -1) {
					if (GameScreen.gameMode != 8 && unit.game.reviveEnabled && !unit.game.checkFinished(true)) {
						if (GameScreen.canvas.freeRevive) {
							ReviveDialog.show(unit.game, unit);
							break;
						}
						int reviveCount = ReviveDialog.reviveCount;
						// The record key joins the store prefix, a fixed text and the current
						// reviveCount.
						String stored = Util.readRecord(new StringBuffer().append(ScreenInfo.storePrefix).append("jqid")
								.append(reviveCount).toString());
						if (reviveCount <= 0 && (stored == null || !stored.equals("true"))) {
							startDeath(unit);
							break;
						}
						ReviveDialog.show(unit.game, unit);
						break;
					}
					// Party members for whom no revive is offered go back to phase 0 without a
					// death animation.
					resetState(unit);
					break;
				}
				// Defeated units outside the party play the death animation.
				startDeath(unit);
			}
			break;
		}
		case 3: {
			// dying
			if (unit.idleTimer < Animation.getFrameCount(unit.game.deathAnimation, 0)) {
				unit.idleTimer++;
				break;
			}
			unit.idleTimer = 0;
			resetState(unit);
			break;
		}
		case 4: {
			// Phase 4 pulls the unit's offset back by 10 per tick: 45 becomes 35, 25, 15, 5, then
			// -5 is clamped to 0 and the unit goes idle with acted cleared.
			if (unit.battleSide == -1) {
				int index = unit.game.getUnitIndex(unit, true);
				unit.game.playerOffsets[index] -= 10;
				if (unit.game.playerOffsets[index] < 0) {
					unit.game.playerOffsets[index] = 0;
					unit.acted = false;
					resetState(unit);
				}
				break;
			}
			int index = unit.game.getUnitIndex(unit, false);
			unit.game.enemyOffsets[index] -= 10;
			if (unit.game.enemyOffsets[index] < 0) {
				unit.game.enemyOffsets[index] = 0;
				unit.acted = false;
				resetState(unit);
			}
			break;
		}
		case 6: {
			// casting a skill
			if (globalPhase == 0) {
				globalPhase = 3;
				unit.frame = 1;
				if ((globalTimer += 10) >= 20) {
					globalTimer = 0;
					globalPhase = 1;
				}
				break;
			}
			// The special-skill intro runs until globalTimer hits exactly 16, then hands over to
			// phase 0.
			if (globalPhase == 10) {
				if (++globalTimer == 16) {
					globalTimer = 0;
					globalPhase = 0;
				}
				break;
			}
			if (globalPhase == 1) {
				if (++globalTimer > 6) {
					globalTimer = 0;
					globalPhase = 2;
				}
				break;
			}
			if (globalPhase == 2) {
				if (++globalTimer > 5) {
					globalTimer = 0;
					globalPhase = 3;
				}
				break;
			}
			if (globalPhase == 5) {
				if (GameScreen.tick % 2 == 0) {
					globalTimer++;
				}
				unit.frameIndex = globalTimer % Animation.getFrameCount(unit.game.hitEffect, 1);
				if (globalTimer >= Animation.getFrameCount(unit.game.hitEffect, 1)) {
					globalTimer = 0;
					globalPhase = 4;
					unit.frame = 0;
					unit.frameIndex = 0;
				}
				break;
			}
			// Phase 3 plays the cast animation, deals damage on its impact frames, runs the
			// particle steps, and once both the particles and the animation have finished applies
			// the skill's effects for skillTimer passes.
			if (globalPhase == 3) {
				int advanced = 0;
				// This branch only runs while the particles have not started and frame set 0 is
				// showing; it counts cooldown down to -1 and moves to frame set 1 when the idle
				// frames end.
				if (unit.formation.phase == 2 && unit.frame == 0) {
					unit.cooldown--;
					if (unit.cooldown < 0) {
						unit.cooldown = -1;
					}
					if (Animation.getFrameCount(getAnimation(unit.typeId, unit.game), unit.frame) <= 1) {
						if (GameScreen.tick % 15 == 0) {
							unit.frameTick++;
							advanced = 1;
						}
					} else if (GameScreen.tick % 3 == 0) {
						unit.frameTick++;
						advanced = 1;
					}
					if (unit.frameTick >= Animation.getFrameCount(getAnimation(unit.typeId, unit.game), unit.frame)) {
						unit.frame = 1;
						unit.frameTick = 0;
						unit.cooldown = -1;
					}
				} else if (!unit.waiting) {
					// The cast frames advance every third tick, and at their end waiting is set,
					// which holds the body on frame 0 for the rest of the cast.
					if (GameScreen.tick % 3 == 0) {
						unit.frameTick++;
						advanced = 1;
					}
					if (unit.frameTick >= Animation.getFrameCount(getAnimation(unit.typeId, unit.game), unit.frame)) {
						advanced = 1;
						unit.frameTick = 0;
						unit.waiting = true;
					}
				}
				if (unit.waiting) {
					unit.frameTick = 0;
					unit.frame = 0;
				}
				FrameRect rect = Animation.getFrame(getAnimation(unit.typeId, unit.game), unit.frame, unit.frameTick);
				// Impact frames with a non-empty rectangle shake the screen, start the particles
				// by moving formation from phase 2 to 1, and damage each skill target unless its
				// item id is one of the listed non-damaging effects.
				if (advanced != 0 && !unit.waiting) {
					if (rect != null && rect.width > 0 && rect.height > 0) {
						unit.game.shakeTimer = 10;
					}
					for (int n = 0; n < unit.game.skillTargets.length; n++) {
						if (rect != null && rect.width > 0 && rect.height > 0) {
							if (unit.formation.phase == 2) {
								unit.formation.phase = 1;
							}
							// The index n runs over game.skillTargets and reads items[n], so items
							// needs at least as many entries as there are skill targets.
							if (unit.items[n].id != 8 && unit.items[n].id != 6 && unit.items[n].id != 25
									&& unit.items[n].id != 13 && unit.items[n].id != 24 && unit.items[n].id != 19
									&& unit.items[n].id != 26 && unit.items[n].id != 28 && unit.items[n].id != 31
									&& unit.items[n].id != 32 && unit.items[n].id != 34 && unit.items[n].id != 35
									&& unit.items[n].id != 36 && unit.items[n].id != 38) {
								takeDamage(unit.game.skillTargets[n], unit.items[n].amount, null, unit.isPlayerSide,
										unit.items[n].energyOnly);
							}
						}
					}
				}
				ItemView view = unit.formation;
				// view.tick wraps after 1000 and paces particle frames on every third value.
				view.tick++;
				if (view.tick > 1000) {
					view.tick = 0;
				}
				// Each particle waits out its delay, then advances a frame every third view.tick
				// through the current step's animation.
				if (view.phase == 1) {
					for (int n = 0; n < view.particles.length; n++) {
						if (view.particles[n] != null && !view.particles[n].done) {
							if (view.particles[n].delay > 0) {
								view.particles[n].delay--;
							} else {
								SkillParticle particle;
								if ((particle = view.particles[n]).frame < Animation
										.getFrameCount(view.script.steps[view.stepIndex].animation, 0)) {
									if (view.tick % 3 == 0) {
										particle.frame++;
									}
									if (particle.frame >= Animation.getFrameCount(view.script.steps[view.stepIndex].animation, 0)) {
										// stepIndex belongs to the view, not the particle, so the
										// first particle to finish a step's animation moves all
										// particles to the next step. After the last step that
										// particle is done and stepIndex returns to 0.
										view.stepIndex++;
										if (view.stepIndex >= view.script.steps.length) {
											particle.done = true;
											view.stepIndex = 0;
										} else {
											particle.frame = 0;
										}
									}
								}
							}
						}
					}
					// Null particles count as finished, so the view reaches phase 0 once every
					// slot is empty or done.
					int finished = 0;
					for (int n = 0; n < view.particles.length; n++) {
						if (view.particles[n] == null || view.particles[n].done) {
							finished++;
						}
					}
					if (finished == view.particles.length) {
						view.phase = 0;
					}
				}
				if (unit.formation.phase == 0 && unit.waiting) {
					// apply the skill's effects to every target
					for (int n = 0; n < unit.game.skillTargets.length; n++) {
						BattleUnit target = unit.game.skillTargets[n];
						// On the first effect pass (skillTimer 10), a caster on battleSide 1 is
						// struck back by a target holding effect 25 or 28, unless its item is id
						// 6; the amount is computed as in the melee case.
						if (unit.battleSide == 1 && unit.skillTimer == 10 && unit.items[n] != null && unit.items[n].id != 6
								&& (hasEffect(target, 25) || hasEffect(target, 28))) {
							int counter;
							if (hasEffect(target, 25)) {
								counter = target.attack * ItemView.getSkillValue(3, unit.game, getEffectLevel(target, 25)) / 100;
							} else {
								counter = target.power * findEffect(target, 28).value / 100;
							}
							addHpPopup(unit, -counter, false);
						}
						switch (unit.items[n].id) {
						case 1:
						case 2:
						case 7:
						case 8:
						case 18:
						case 19:
						case 22:
						case 35:
						case 38:
							// Stat effects are added once per item object and the target's stats
							// re-derived; refreshStats reads ids 1, 2, 7, 18, 19 and 22.
							if (!containsEffect(target, unit.items[n])) {
								addEffect(target, unit.items[n]);
								refreshStats(target);
							}
							break;
						case 3:
						case 4:
						case 5:
						case 11:
						case 12:
						case 26:
						case 27:
						case 29:
						case 30:
						case 31:
						case 32:
						case 34:
						case 41:
						case 42:
							// These effects need the item's applies flag and are refused while the
							// target is showing a hit or crit bonus icon. Id 34 also restores
							// energy equal to its amount, capped at maxEnergy.
							if (unit.items[n].applies) {
								if (target.lastHitBonus <= 0 && target.lastCritBonus <= 0
										&& !containsEffect(target, unit.items[n])) {
									addEffect(target, unit.items[n]);
									if (unit.items[n].id == 34) {
										addHpPopup(target, unit.items[n].amount, true);
										target.energy += unit.items[n].amount;
										if (target.energy >= target.maxEnergy) {
											target.energy = target.maxEnergy;
										}
									}
									refreshStats(unit.game.skillTargets[n]);
								}
							}
							break;
						case 6:
						case 36:
							// Heals act only on the first pass. They bring the target back into
							// battle and add the item's value to hp; id 6 is also recorded as an
							// effect.
							if (unit.skillTimer == 10) {
								target.isInBattle = true;
								addHpPopup(target, unit.items[n].value, false);
								if (unit.items[n].id == 6) {
									addEffect(target, unit.items[n]);
								}
							}
							break;
						case 9: {
							// On the first pass the item is not yet on the target, so it is only
							// added. From the second pass containsEffect is true, so a caster
							// targeting itself drops to 0 hp and leaves battle, while any other
							// target is set to full hp.
							if (containsEffect(target, unit.items[n]) && unit == target) {
								unit.hp = 0;
								unit.isInBattle = false;
							} else if (containsEffect(target, unit.items[n])) {
								target.hp = target.maxHp;
							}
							addEffect(target, unit.items[n]);
							break;
						}
						case 13:
							// Removes effect 5 and re-derives the stats only when the target
							// carries it.
							if (hasEffect(target, 5)) {
								removeEffect(target, 5);
								refreshStats(target);
							}
							break;
						case 24:
							// Applies once: adds the item's value to hp and 35% of maxEnergy to
							// energy, capped. The energy popup shows the full 35% even when
							// capped; with maxEnergy 200 it shows 70.
							if (!containsEffect(target, unit.items[n])) {
								addEffect(target, unit.items[n]);
								addHpPopup(target, unit.items[n].value, false);
								target.energy += target.maxEnergy * 35 / 100;
								if (target.energy > target.maxEnergy) {
									target.energy = target.maxEnergy;
								}
								HpPopup popup;
								(popup = new HpPopup()).playerSide = target.isPlayerSide;
								popup.amount = target.maxEnergy * 35 / 100;
								popup.energy = true;
								target.effects.addElement(popup);
							}
							break;
						case 25:
						case 28:
							if (!containsEffect(target, unit.items[n])) {
								addEffect(target, unit.items[n]);
							}
							break;
						default:
							break;
						}
					}
					// The effect step runs once per tick from skillTimer 10 down to 1, so it makes
					// ten passes before the cast ends.
					unit.skillTimer--;
					if (unit.skillTimer <= 0) {
						unit.skillTimer = 0;
					}
					// A boss cast goes through phase 6 (12 ticks) and phase 5 (hit effect
					// playback) before phase 4. Other casts go to phase 4 at once, which finishes
					// below.
					// formation is released here, so it is null from this point on.
					if (unit.skillTimer == 0) {
						unit.waiting = false;
						if (unit.isBoss) {
							globalPhase = 6;
						} else {
							globalPhase = 4;
						}
						unit.frame = 0;
						unit.formation.dispose();
						unit.formation = null;
					}
				}
				break;
			}
			// Counts from the current globalTimer. After a cast started by startBattle, with no
			// other unit changing it, the phase 0 branch left it at 10, so this phase then lasts
			// two ticks.
			if (globalPhase == 6) {
				if (++globalTimer >= 12) {
					globalTimer = 0;
					globalPhase = 5;
				}
				break;
			}
			// After the cast, phase 4 falls here and plays the idle frames once before marking the
			// unit as having acted.
			if (Animation.getFrameCount(getAnimation(unit.typeId, unit.game), unit.frame) <= 1) {
				if (GameScreen.tick % 20 == 0) {
					unit.frameTick++;
				}
			} else if (GameScreen.tick % 3 > 0) {
				unit.frameTick++;
			}
			if (unit.frameTick >= Animation.getFrameCount(getAnimation(unit.typeId, unit.game), unit.frame)) {
				unit.acted = true;
				resetState(unit);
			}
			break;
		}
		case 7: {
			if (unit.battleSide == -1) {
				int index = unit.game.getUnitIndex(unit, true);
				// The offset grows 15 per tick until it reaches the frame width plus 30; with
				// width 40 that takes five ticks (75 ≥ 70).
				unit.game.playerOffsets[index] += 15;
				if (unit.game.playerOffsets[index] >= Animation.getFrameSize(getAnimation(unit.typeId, unit.game),
						unit.game.playerUnits[index].frame, unit.game.playerUnits[index].frameTick)[0] + 30) {
					unit.phaseTimer = 8;
				}
				break;
			}
			int index = unit.game.getUnitIndex(unit, false);
			unit.game.enemyOffsets[index] += 15;
			if (unit.game.enemyOffsets[index] >= Animation.getFrameSize(
					getAnimation(unit.game.enemyUnits[index].typeId, unit.game), unit.game.enemyUnits[index].frame,
					unit.game.enemyUnits[index].frameTick)[0] + 30) {
				unit.phaseTimer = 8;
			}
			break;
		}
		case 10: {
			// globalTimer counts up from its current value, which startWait does not reset, and
			// the wait ends once it passes 9.
			if (++globalTimer > 9) {
				globalTimer = 0;
				resetState(unit);
			}
			break;
		}
		case 11: {
			// receiving a heal
			unit.frameIndex++;
			if (unit != null && unit.isInBattle) {
				// On the fourth tick the amount is applied: a boss target gains hp through
				// addHpPopup, any other target gains energy capped at maxEnergy. After tick 12 the
				// heal ends.
				if (unit.frameIndex == 4 && unit.pendingDamageAmount != 0) {
					if (unit.isBoss) {
						addHpPopup(unit, unit.pendingDamageAmount, false);
					} else {
						HpPopup popup;
						(popup = new HpPopup()).playerSide = unit.isPlayerSide;
						popup.amount = unit.pendingDamageAmount;
						popup.energy = true;
						unit.effects.addElement(popup);
						unit.energy += unit.pendingDamageAmount;
						if (unit.energy > unit.maxEnergy) {
							unit.energy = unit.maxEnergy;
						}
					}
				}
				if (unit.frameIndex > 11) {
					unit.frameIndex = 0;
					unit.pendingDamageAmount = 0;
					resetState(unit);
				}
			}
			break;
		}
		case 12: {
			// Phase 12 cycles the frame set through three passes and returns to globalPhase 0;
			// nothing here leaves phase 12.
			if (GameScreen.tick % 3 > 0) {
				unit.frameTick++;
			}
			if (globalPhase == 0) {
				if (unit.frameTick >= Animation.getFrameCount(getAnimation(unit.typeId, unit.game), unit.frame)) {
					globalPhase = 1;
				}
				break;
			}
			if (globalPhase == 1) {
				if (unit.frameTick >= Animation.getFrameCount(getAnimation(unit.typeId, unit.game), unit.frame)) {
					unit.frameTick = 0;
					globalPhase = 2;
				}
				break;
			}
			if (globalPhase == 2
					&& unit.frameTick >= Animation.getFrameCount(getAnimation(unit.typeId, unit.game), unit.frame)) {
				globalPhase = 0;
				unit.frameTick = 0;
				unit.frame = 0;
			}
			break;
		}
		case 13: {
			// escaping
			if (globalPhase == 0) {
				// The escape runs 6 ticks, then 10, then 2 (10 added per tick), then 4, then 3; at
				// the end the unit leaves battle and is marked as having acted.
				if (++globalTimer > 5) {
					globalPhase = 1;
					globalTimer = 0;
				}
				break;
			}
			if (globalPhase == 1) {
				if (++globalTimer == 10) {
					globalTimer = 0;
					globalPhase = 2;
				}
				break;
			}
			if (globalPhase == 2) {
				if ((globalTimer += 10) >= 20) {
					globalTimer = 0;
					globalPhase = 3;
				}
				break;
			}
			if (globalPhase == 3) {
				if (++globalTimer > 3) {
					globalTimer = 0;
					globalPhase = 4;
				}
				break;
			}
			if (globalPhase == 4 && ++globalTimer == 3) {
				globalPhase = 0;
				globalTimer = 0;
				unit.acted = true;
				unit.isInBattle = false;
				resetState(unit);
			}
			break;
		}
		default:
			break;
		}
		// A non-negative targetIndex counts down by 2 each tick and stops at the first negative
		// value: 5, 3, 1, -1.
		if (unit.targetIndex >= 0) {
			unit.targetIndex -= 2;
		}
	}

	/**
	 * Adds amount to hp, caps it at maxHp and floors it at 0. At 0 the unit leaves battle and the
	 * method returns true; types below 5 also restart their frame.
	 */
	static boolean changeHp(BattleUnit unit, int amount) {
		unit.hp += amount;
		if (unit.hp > unit.maxHp) {
			unit.hp = unit.maxHp;
		}
		if (unit.hp <= 0) {
			unit.hp = 0;
			unit.isInBattle = false;
			if (unit.typeId < 5) {
				unit.frameTick = 0;
			}
			return true;
		}
		return false;
	}

	/**
	 * Renders the unit for its current phase at x, y, and also changes state while drawing: the
	 * type 2 passive effects, the revive sequence, flash and bonus icon countdowns, posX/posY in
	 * phase 6, and the game's front and back coordinates.
	 */
	public static void draw(BattleUnit unit, Graphics g, Animation anim, int x, int y, int direction) {
		// The default shadow is skipped while dying, advancing, attacking, casting or out of
		// battle; the attack and cast branches draw their own shadow at the moved position.
		if (unit.phaseTimer != 3 && unit.phaseTimer != 7 && unit.isInBattle && unit.phaseTimer != 1
				&& unit.phaseTimer != 6) {
			g.drawImage(unit.game.shadowImage, x - unit.game.shadowImage.getWidth() / 2,
					y - unit.game.shadowImage.getHeight() / 2, 0);
		}
		// A type 2 unit with skill 14 that already holds effect 33 gets it replaced by a fresh one
		// with duration 2 on every draw.
		if (unit.typeId == 2 && hasSkill(unit, 14)) {
			BadgeDrawer effect;
			(effect = new BadgeDrawer()).id = 33;
			effect.duration = 2;
			if (hasEffect(unit, 33)) {
				addEffect(unit, effect);
			}
		}
		// Skill 15 keeps effect 43 on a type 2 unit while hp is full and removes it otherwise,
		// re-created on every draw.
		if (unit.typeId == 2 && hasSkill(unit, 15)) {
			BadgeDrawer effect;
			(effect = new BadgeDrawer()).id = 43;
			effect.duration = 100;
			if (unit.hp == unit.maxHp) {
				addEffect(unit, effect);
			} else if (hasEffect(unit, 43)) {
				removeEffect(unit, 43);
			}
		}
		switch (unit.phaseTimer) {
		case 0:
		case 4:
		case 7: {
			// A unit on battleSide 1 that is out of battle draws nothing in these phases.
			if (!unit.isInBattle && unit.battleSide == 1) {
				break;
			}
			unit.frame = 0;
			// While the revive animation plays, the body is hidden only on the revive animation's
			// second-to-last frame.
			if (!unit.isAnimating || unit.frameIndex != Animation.getFrameCount(unit.game.effectLayer.reviveAnimation, 0) - 2) {
				// For direction -1, a defeated unit or one carrying effect 32 is drawn with the
				// ghost animation instead of its own.
				if (direction == -1 && (!unit.isInBattle || hasEffect(unit, 32))) {
					Animation.draw(unit.game.ghostAnimation, g, x, y, 0, unit.frameTick, Util.isFlipped(direction));
				} else {
					Animation.draw(anim, g, x, y, unit.frame, unit.frameTick, Util.isMirrored(unit.typeId));
				}
			}
			// The revive animation advances every other tick. On its last frame the unit is back
			// in battle, every enemy is taken out of battle, the revive animation is released and
			// nulled, the battle is restored and the player group enters phase 12.
			if (unit.isAnimating && unit.frameIndex < Animation.getFrameCount(unit.game.effectLayer.reviveAnimation, 0)) {
				Animation.draw(unit.game.effectLayer.reviveAnimation, g, x, y, 0, unit.frameIndex, false);
				if (GameScreen.tick % 2 == 0) {
					unit.frameIndex++;
				}
				if (unit.frameIndex == Animation.getFrameCount(unit.game.effectLayer.reviveAnimation, 0) - 1) {
					unit.isInBattle = true;
					unit.isAnimating = false;
					unit.frameIndex = 0;
					for (byte b = 0; b < unit.game.enemyUnits.length; b++) {
						if (unit.game.enemyUnits[b] != null) {
							unit.game.enemyUnits[b].isAnimating = false;
							unit.game.enemyUnits[b].frameIndex = 0;
							unit.game.enemyUnits[b].isInBattle = false;
						}
					}
					Animation.release(unit.game.effectLayer.reviveAnimation);
					unit.game.effectLayer.reviveAnimation = null;
					GameScreen.restoreBattle();
					resetGroup(unit.game.playerUnits);
					unit.game.pauseTimer = 10;
					if (unit.game.effectLayer.stage == -1) {
						unit.game.effectLayer.stage = 0;
					}
				}
			}
			break;
		}
		case 1: {
			// Per-type spacing between attacker and target: 23 for type 0, 30 for type 1, 10 for
			// type 2 and 0 for the rest.
			int offset = 0;
			if (unit.typeId == 0) {
				offset = 23;
			} else if (unit.typeId == 1) {
				offset = 30;
			} else if (unit.typeId == 2) {
				offset = 10;
			}
			switch (globalPhase) {
			case 0: {
				// The body slides by globalTimer, rightward for direction -1 and leftward
				// otherwise, matching the two ticks of update's phase 0.
				int drawX = x + (direction == -1 ? globalTimer : -1 * globalTimer);
				g.drawImage(unit.game.shadowImage, drawX - unit.game.shadowImage.getWidth() / 2,
						y - unit.game.shadowImage.getHeight() / 2, 0);
				Animation.draw(anim, g, drawX, y, unit.frame, unit.frameTick, Util.isMirrored(unit.typeId));
				break;
			}
			case 1: {
				int drawX = x + (direction == -1 ? globalTimer : -1 * globalTimer);
				if (globalTimer < 2) {
					Animation.draw(unit.game.dashTrail, g, drawX - (direction == -1 ? 5 : -5), y, 0, globalTimer,
							Util.isMirrored(unit.typeId));
				}
				if (globalTimer < 3) {
					Animation.draw(unit.game.dashEffect, g, drawX, y, 0, globalTimer, Util.isMirrored(unit.typeId));
				}
				break;
			}
			case 2: {
				int baseX;
				int baseY;
				if (unit == unit.game.activePlayer) {
					baseX = unit.game.frontX;
					baseY = unit.game.frontY;
				} else {
					baseX = unit.game.backX;
					baseY = unit.game.backY;
				}
				// The active player is placed against front coordinates and others against back
				// coordinates, offset + 40 to the left for direction -1 and to the right
				// otherwise; type 1 facing -1 stands 70 pixels left of the base.
				int drawX = baseX - (direction == -1 ? offset + 40 : -40 - offset);
				int drawY = baseY;
				if (globalTimer < 3) {
					Animation.draw(unit.game.dashEffect, g, drawX, drawY, 0, globalTimer, Util.isMirrored(direction));
					break;
				}
				int bodyX = baseX - (direction == -1 ? offset + 40 : -40 - offset);
				int bodyY = baseY;
				g.drawImage(unit.game.shadowImage, bodyX - unit.game.shadowImage.getWidth() / 2,
						bodyY - unit.game.shadowImage.getHeight() / 2, 0);
				Animation.draw(anim, g, bodyX, bodyY, unit.frame, unit.frameTick, Util.isMirrored(unit.typeId));
				break;
			}
			case 3:
			case 5: {
				int baseX;
				int baseY;
				if (unit == unit.game.activePlayer) {
					baseX = unit.game.frontX;
					baseY = unit.game.frontY;
				} else {
					baseX = unit.game.backX;
					baseY = unit.game.backY;
				}
				int drawX = baseX - (direction == -1 ? offset + 40 : -40 - offset);
				int drawY = baseY;
				g.drawImage(unit.game.shadowImage, drawX - unit.game.shadowImage.getWidth() / 2,
						drawY - unit.game.shadowImage.getHeight() / 2, 0);
				Animation.draw(anim, g, drawX, drawY, unit.frame, unit.frameTick, Util.isMirrored(unit.typeId));
				break;
			}
			default: {
				int baseX;
				int baseY;
				if (unit == unit.game.activePlayer) {
					baseX = unit.game.frontX;
					baseY = unit.game.frontY;
				} else {
					baseX = unit.game.backX;
					baseY = unit.game.backY;
				}
				int drawX = baseX - (direction == -1 ? offset + 40 : -40 - offset);
				int drawY = baseY;
				g.drawImage(unit.game.shadowImage, drawX - unit.game.shadowImage.getWidth() / 2,
						drawY - unit.game.shadowImage.getHeight() / 2, 0);
				Animation.draw(anim, g, drawX, drawY, unit.frame, unit.frameTick, Util.isMirrored(unit.typeId));
				break;
			}
			}
			break;
		}
		case 2: {
			Animation sprite = anim;
			int shift = 0;
			// A hit knocks a direction -1 unit to the left and any other unit to the right.
			if (direction == -1) {
				int effectFrame = 0;
				// For the first 4 of the 20 hit ticks the hit sprite is drawn 8 pixels out; after
				// that the body eases back by animTimer / 2, so 12 gives 6 pixels.
				if (unit.animTimer > 16) {
					shift = -8;
					Animation.draw(sprite = getHitAnimation(unit.typeId, unit.game), g, x - 8, y, unit.frame,
							unit.frameTick, Util.isMirrored(unit.typeId));
					effectFrame = unit.animTimer / 2 % Animation.getFrameCount(unit.game.hitEffect, 0);
				} else if (unit.animTimer > 0) {
					shift = -unit.animTimer / 2;
					Animation.draw(sprite, g, x + shift, y, unit.frame, unit.frameTick, Util.isMirrored(unit.typeId));
					effectFrame = unit.animTimer / 2 % Animation.getFrameCount(unit.game.hitEffect, 0);
				}
				if (unit.flashTimer > 0) {
					Util.drawRegion(g, unit.game.iconImages[1], 43, 0, 43, 22, 0, x + shift - 21,
							y - 22 - 16 - Animation.getFrameSize(sprite, unit.frame, unit.frameTick)[1], 0);
					unit.flashTimer--;
				}
				// The spark plays frame 17 - animTimer, so it starts 3 ticks into the hit and runs
				// while that index is within its frame count.
				if (17 - unit.animTimer < Animation.getFrameCount(unit.game.sparkAnimation, 0) && 17 - unit.animTimer >= 0) {
					Animation.draw(unit.game.sparkAnimation, g,
							x + shift - Animation.getFrameSize(sprite, unit.frame, unit.frameTick)[0] / 2,
							y - Animation.getFrameSize(sprite, unit.frame, unit.frameTick)[1] / 2, 1, 17 - unit.animTimer,
							true);
				}
				// The hit effect shows while animTimer is at least 10, on frame animTimer / 2
				// wrapped to its frame count.
				if (unit.animTimer >= 10) {
					Animation.draw(unit.game.hitEffect, g, x + shift,
							y - Animation.getFrameSize(sprite, unit.frame, unit.frameTick)[1] / 2, 1, effectFrame, false);
				}
				break;
			}
			int effectFrame = 0;
			if (unit.animTimer > 16) {
				shift = 8;
				Animation.draw(sprite = getHitAnimation(unit.typeId, unit.game), g, x + 8, y, unit.frame, unit.frameTick,
						Util.isMirrored(unit.typeId));
				effectFrame = unit.animTimer / 2 % Animation.getFrameCount(unit.game.hitEffect, 0);
			} else if (unit.animTimer > 0) {
				shift = unit.animTimer / 2;
				Animation.draw(sprite, g, x + shift, y, unit.frame, unit.frameTick, Util.isMirrored(unit.typeId));
				effectFrame = unit.animTimer / 2 % Animation.getFrameCount(unit.game.hitEffect, 0);
			}
			if (unit.flashTimer > 0) {
				Util.drawRegion(g, unit.game.iconImages[1], 144, 0, 32, 16, 0, x + shift - 16,
						y - 16 - 16 - Animation.getFrameSize(sprite, unit.frame, unit.frameTick)[1], 0);
				unit.flashTimer--;
			}
			if (17 - unit.animTimer < Animation.getFrameCount(unit.game.sparkAnimation, 0) && 17 - unit.animTimer >= 0) {
				Animation.draw(unit.game.sparkAnimation, g,
						x + shift + Animation.getFrameSize(sprite, unit.frame, unit.frameTick)[0] / 2,
						y - Animation.getFrameSize(sprite, unit.frame, unit.frameTick)[1] / 2, 1, 17 - unit.animTimer, false);
			}
			if (unit.animTimer >= 10) {
				Animation.draw(unit.game.hitEffect, g, x + shift,
						y - Animation.getFrameSize(sprite, unit.frame, unit.frameTick)[1] / 2, 1, effectFrame, false);
			}
			break;
		}
		case 3:
			Animation.draw(unit.game.deathAnimation, g, x, y, 0, unit.idleTimer, false);
			break;
		case 5:
		case 9: {
			// Phase 5 shakes the hit sprite by a random signed offset on each axis; phase 9 draws
			// it still.
			int shakeX = (Util.randomInt(GameScreen.random, 2) == 0 ? 1 : -1) * Util.randomInt(GameScreen.random, 3);
			int shakeY = (Util.randomInt(GameScreen.random, 2) == 0 ? 1 : -1) * Util.randomInt(GameScreen.random, 3);
			if (unit.phaseTimer == 9) {
				shakeX = 0;
				shakeY = 0;
			}
			Animation.draw(getHitAnimation(unit.typeId, unit.game), g, x + shakeX, y + shakeY, unit.frame, unit.frameTick,
					Util.isMirrored(unit.typeId));
			break;
		}
		case 6: {
			Animation sprite = anim;
			int offset = 0;
			if (unit.typeId == 0) {
				offset = 23;
			} else if (unit.typeId == 1) {
				offset = 30;
			} else if (unit.typeId == 2) {
				offset = 10;
			}
			drawBody: {
				int bodyX;
				int bodyY;
				switch (globalPhase) {
				case 0:
				case 10: {
					// Phases 0 and 10 slide the caster by globalTimer, and phase 10 overlays the
					// special animation frame at the screen centre.
					int drawX = x + (direction != -1 ? -1 * globalTimer : globalTimer);
					g.drawImage(unit.game.shadowImage, drawX - unit.game.shadowImage.getWidth() / 2,
							y - unit.game.shadowImage.getHeight() / 2, 0);
					Animation.draw(sprite, g, drawX, y, unit.frame, unit.frameTick, Util.isMirrored(unit.typeId));
					if (globalPhase == 10) {
						Animation.draw(unit.game.specialAnimation, g, ScreenInfo.width >> 1, ScreenInfo.height >> 1, 0,
								GameScreen.specialEffectId, false);
					}
					break drawBody;
				}
				case 1:
					if (globalTimer < 2) {
						Animation.draw(unit.game.dashTrail, g, x, y, 0, globalTimer, Util.isFlipped(direction * -1));
					}
					if (globalTimer < 3) {
						Animation.draw(unit.game.dashEffect, g, x, y, 0, globalTimer, Util.isFlipped(direction * -1));
					}
					break drawBody;
				case 2: {
					int baseX;
					int baseY;
					if (unit == unit.game.activePlayer) {
						baseX = unit.game.frontX;
						baseY = unit.game.frontY;
					} else {
						baseX = unit.game.backX;
						baseY = unit.game.backY;
					}
					int drawX = baseX - (direction != -1 ? -40 - offset : offset + 40);
					int drawY = baseY;
					if (globalTimer < 3) {
						Animation.draw(unit.game.dashEffect, g, drawX, drawY, 0, globalTimer, Util.isFlipped(direction));
						break drawBody;
					}
					bodyX = baseX - (direction != -1 ? -40 - offset : offset + 40);
					bodyY = baseY;
					break;
				}
				case 3:
				case 5: {
					int targetX;
					int targetY;
					if (unit == unit.game.activePlayer) {
						targetX = unit.game.backX;
						targetY = unit.game.backY;
					} else {
						targetX = unit.game.frontX;
						targetY = unit.game.frontY;
					}
					// During the cast the caster is drawn at the opposing position (back for the
					// active player, front otherwise), and that position is stored in posX/posY.
					unit.posX = targetX;
					unit.posY = targetY;
					if (globalPhase == 5 && globalTimer >= 3) {
						sprite = getHitAnimation(unit.typeId, unit.game);
					}
					Animation.draw(sprite, g, targetX, targetY, unit.frame, unit.frameTick, Util.isMirrored(unit.typeId));
					if (globalPhase == 5) {
						Animation.draw(unit.game.hitEffect, g, targetX,
								targetY - Animation.getFrameSize(sprite, unit.frame, unit.frameTick)[1] / 2, 1, globalTimer,
								false);
					}
					// Here the shadow is drawn after the body, so it lies on top of the sprite.
					g.drawImage(unit.game.shadowImage, targetX - unit.game.shadowImage.getWidth() / 2,
							targetY - unit.game.shadowImage.getHeight() / 2, 0);
					break drawBody;
				}
				default:
					if (unit == unit.game.activePlayer) {
						bodyY = unit.game.backY;
						bodyX = unit.game.backX;
						break;
					}
					bodyX = unit.game.frontX;
					bodyY = unit.game.frontY;
					break;
				}
				g.drawImage(unit.game.shadowImage, bodyX - unit.game.shadowImage.getWidth() / 2,
						bodyY - unit.game.shadowImage.getHeight() / 2, 0);
				Animation.draw(sprite, g, bodyX, bodyY, unit.frame, unit.frameTick, Util.isMirrored(unit.typeId));
			}
			// The front and back coordinates are zeroed after every cast draw, so the next cast
			// draw reads 0 unless they are assigned again first.
			unit.game.backX = 0;
			unit.game.backY = 0;
			unit.game.frontY = 0;
			unit.game.frontX = 0;
			break;
		}
		case 10: {
			g.drawImage(unit.game.shadowImage, x - unit.game.shadowImage.getWidth() / 2,
					y - unit.game.shadowImage.getHeight() / 2, 0);
			Animation.draw(anim, g, x, y, unit.frame, unit.frameTick, Util.isMirrored(unit.typeId));
			break;
		}
		case 11: {
			g.drawImage(unit.game.shadowImage, x - unit.game.shadowImage.getWidth() / 2,
					y - unit.game.shadowImage.getHeight() / 2, 0);
			Animation.draw(anim, g, x, y, unit.frame, unit.frameTick, Util.isMirrored(unit.typeId));
			Animation.draw(unit.game.healAnimation, g, x, y, 0, unit.frameIndex / 2, false);
			break;
		}
		case 12: {
			if (unit.isInBattle) {
				g.drawImage(unit.game.shadowImage, x - unit.game.shadowImage.getWidth() / 2,
						y - unit.game.shadowImage.getHeight() / 2, 0);
				Animation.draw(anim, g, x, y, unit.frame, unit.frameTick, Util.isMirrored(unit.typeId));
			}
			break;
		}
		case 13: {
			if (globalPhase == 0) {
				int frameHeight = Animation.getFrameSize(anim, unit.frame, unit.frameTick)[1];
				Animation.draw(anim, g, x, y, unit.frame, unit.frameTick, Util.isMirrored(unit.typeId));
				// In escape phase 0 the icon moves from x - 21 toward the screen centre by a fifth
				// of the distance per timer step, reaching the centre at globalTimer 5.
				Util.drawRegion(g, unit.game.iconImages[1], 129, 0, 43, 22, 0,
						x - 21 - globalTimer * (x - ScreenInfo.width / 2) / 5, y - 22 - frameHeight / 2, 0);
				break;
			}
			if (globalPhase == 1) {
				int frameHeight = Animation.getFrameSize(anim, unit.frame, unit.frameTick)[1];
				Animation.draw(anim, g, x, y, unit.frame, unit.frameTick, !Util.isMirrored(unit.typeId));
				Util.drawRegion(g, unit.game.iconImages[1], 129, 0, 43, 22, 0, ScreenInfo.width / 2 - 21,
						y - 22 - frameHeight / 2, 0);
				break;
			}
			if (globalPhase == 2) {
				int drawX = x + globalTimer;
				g.drawImage(unit.game.shadowImage, drawX - unit.game.shadowImage.getWidth() / 2,
						y - unit.game.shadowImage.getHeight() / 2, 0);
				Animation.draw(anim, g, drawX, y, unit.frame, unit.frameTick, !Util.isMirrored(unit.typeId));
				break;
			}
			if (globalPhase == 3) {
				if (globalTimer < 2) {
					Animation.draw(unit.game.dashTrail, g, x, y, 0, globalTimer, Util.isFlipped(direction * -1));
				}
				if (globalTimer < 3) {
					Animation.draw(unit.game.dashEffect, g, x, y, 0, globalTimer, Util.isFlipped(direction * -1));
				}
			}
			break;
		}
		default:
			break;
		}
		// The sprite height places the bonus icons above the head and the effect icons at
		// mid-body.
		int bodyHeight = Animation.getFrameSize(anim, unit.frame, unit.frameTick)[1];
		// lastHitBonus and lastCritBonus count down once per draw, so they measure drawn frames
		// rather than update ticks.
		if (unit.lastHitBonus > 0) {
			Util.drawRegion(g, unit.game.iconImages[1], 0, 0, 43, 22, 0, x - 21, y - 22 - bodyHeight, 0);
			unit.lastHitBonus--;
		}
		if (unit.lastCritBonus > 0) {
			Util.drawRegion(g, unit.game.iconImages[1], 86, 0, 43, 22, 0, x - 21, y - 22 - bodyHeight, 0);
			unit.lastCritBonus--;
		}
		int topY = y - bodyHeight;
		// Effects 25, 31, 35 and 38 are drawn in a row above the head, 15 pixels apart by list
		// index, so the third entry sits at x; all other effects are centred on the body.
		if (unit.phaseTimer != 3 && unit.phaseTimer != 7 && unit.phaseTimer != 1 && unit.phaseTimer != 6
				&& unit.isInBattle && unit.itemList != null && unit.itemList.size() > 0) {
			for (byte b = 0; b < unit.itemList.size(); b++) {
				BadgeDrawer effect;
				if ((effect = (BadgeDrawer) unit.itemList.elementAt(b)).id != 25 && effect.id != 31 && effect.id != 38
						&& effect.id != 35) {
					BadgeDrawer.drawIcon(g, unit.game, effect.id, x, y - bodyHeight / 2, effect.duration,
							getEffectLevel(unit, effect.id));
				} else {
					BadgeDrawer.drawIcon(g, unit.game, effect.id, x - 30 + b * 15, topY - 15, effect.duration,
							getEffectLevel(unit, effect.id));
				}
			}
		}
	}

	static String getTypeName(int typeId) {
		return BattleUnit.unitTypes[typeId].name;
	}

	/**
	 * Resets current stats to the bases while carrying over missing hp, morale and energy. A value
	 * of exactly 0 is treated as fresh and refilled to the full base. The boolean parameter is not
	 * read.
	 */
	private static void resetHp(BattleUnit unit, boolean unused) {
		if (unit.hp == 0) {
			unit.hp = unit.maxHpBase;
			unit.maxHp = unit.maxHpBase;
		} else {
			// Example: maxHp 150 and hp 120 carry 30 damage; a new base of 140 gives hp 110 before
			// equipment adds its hp bonus back.
			unit.hp = unit.maxHpBase - (unit.maxHp - unit.hp);
		}
		unit.maxHp = unit.maxHpBase;
		// Morale is measured against a base of 100 before talents raise moraleMax.
		if (unit.morale == 0) {
			unit.morale = 100;
			unit.moraleMax = 100;
		} else {
			unit.morale = 100 - (unit.moraleMax - unit.morale);
		}
		unit.moraleMax = 100;
		if (unit.energy == 0) {
			unit.energy = unit.energyBase;
			unit.maxEnergy = unit.energyBase;
		} else {
			unit.energy = unit.energyBase - (unit.maxEnergy - unit.energy);
		}
		unit.maxEnergy = unit.energyBase;
		unit.attack = unit.attackBase;
		unit.power = unit.powerBase;
		unit.defense = unit.defenseBase;
		unit.critical = unit.criticalBase;
		unit.shield = unit.shieldBase;
		unit.evade = unit.evadeBase;
	}

	/**
	 * Adds the item's stat bonuses at its level; hp and energy bonuses raise both the current and
	 * maximum values, and the other stats only their current value.
	 */
	private static void applyEquipment(BattleUnit unit, ItemTable item) {
		if (item == null) {
			return;
		}
		int[] bonus;
		if ((bonus = ItemTable.getStatBonus(item, item.level, unit.game))[0] != 0) {
			unit.hp += bonus[0];
			unit.maxHp += bonus[0];
		}
		if (bonus[1] != 0) {
			unit.energy += bonus[1];
			unit.maxEnergy += bonus[1];
		}
		if (bonus[2] != 0) {
			unit.attack += bonus[2];
		}
		if (bonus[3] != 0) {
			unit.power += bonus[3];
		}
		if (bonus[4] != 0) {
			unit.shield += bonus[4];
		}
		if (bonus[6] != 0) {
			unit.critical += bonus[6];
		}
		if (bonus[7] != 0) {
			unit.defense += bonus[7];
		}
		if (bonus[5] != 0) {
			unit.evade += bonus[5];
		}
	}

	/**
	 * Re-derives current stats after effects change: reset from the bases, talents for types below
	 * 3, equipment, then percentage effects. Negative values are raised to 1, and a unit out of
	 * battle is held at 1 hp.
	 */
	public static void refreshStats(BattleUnit unit) {
		resetHp(unit, false);
		if (unit.typeId < 3) {
			applyGrowth(unit);
		}
		for (int i = 0; i < unit.equipment.length; i++) {
			applyEquipment(unit, unit.equipment[i]);
		}
		if (unit.itemList != null && unit.itemList.size() > 0) {
			for (byte b = 0; b < unit.itemList.size(); b++) {
				BadgeDrawer effect;
				if ((effect = (BadgeDrawer) unit.itemList.elementAt(b)) != null) {
					switch (effect.id) {
					case 1:
						// Dividing by 10 first drops the units digit: attack 259 with value 20
						// gains 25 * 20 / 10 = 50.
						unit.attack += unit.attack / 10 * effect.value / 10;
						break;
					case 2:
						unit.critical += unit.critical / 10 * effect.value / 10;
						break;
					case 7:
						unit.shield += unit.shield / 10 * effect.value / 10;
						break;
					case 18:
						unit.attack -= unit.attack / 10 * effect.value / 10;
						break;
					case 19:
						// Shield loss is computed as a straight percentage: shield 300 with value
						// 20 loses 60.
						unit.shield -= unit.shield * effect.value / 100;
						break;
					case 22:
						unit.critical -= unit.critical / 10 * effect.value / 10;
						break;
					default:
						break;
					}
				}
			}
		}
		if (unit.hp < 0) {
			unit.hp = 1;
		}
		if (unit.energy < 0) {
			unit.energy = 1;
		}
		if (unit.morale < 0) {
			unit.morale = 1;
		}
		// Because resetHp refills a unit at 0 hp, a unit out of battle is set back to 1 hp here.
		if (!unit.isInBattle) {
			unit.hp = 1;
		}
	}

	/**
	 * Applies the talents of the unit's base type; a null table or a base type past its end
	 * changes nothing, and talents with a negative stat type or level 0 are skipped.
	 */
	private static void applyGrowth(BattleUnit unit) {
		if (GameScreen.talentTable == null || unit.baseTypeId >= GameScreen.talentTable.length) {
			return;
		}
		for (byte b = 0; b < GameScreen.talentTable[unit.baseTypeId].length; b++) {
			Talent talent;
			if ((talent = GameScreen.talentTable[unit.baseTypeId][b]).statType >= 0 && talent.level > 0) {
				switch (talent.statType) {
				case 0: {
					int before = unit.maxHp;
					// hp rises with maxHp by the same gain: maxHp 200, level 2, bonus 5 adds 20 to
					// both.
					unit.maxHp += unit.maxHp * talent.level * talent.bonus / 100;
					int gain = unit.maxHp - before;
					unit.hp += gain;
					break;
				}
				case 1: {
					int before = unit.maxEnergy;
					unit.maxEnergy += unit.maxEnergy * talent.level * talent.bonus / 100;
					int gain = unit.maxEnergy - before;
					unit.energy += gain;
					break;
				}
				case 2:
					unit.attack += unit.attack * talent.level * talent.bonus / 100;
					break;
				case 3:
					unit.power += unit.power * talent.level * talent.bonus / 100;
					break;
				case 4:
					unit.shield += unit.shield * talent.level * talent.bonus / 100;
					break;
				case 5:
					unit.evade += unit.evade * talent.level * talent.bonus / 100;
					break;
				case 6:
					// Critical and defense get a flat level * bonus * 10 instead of a percentage.
					unit.critical += talent.level * talent.bonus * 10;
					break;
				case 7:
					unit.defense += talent.level * talent.bonus * 10;
					break;
				case 8:
					unit.moraleMax += talent.bonus * talent.level;
					unit.morale += talent.bonus * talent.level;
					break;
				default:
					break;
				}
			}
		}
	}

	static int[][] getTypeData(int typeId) {
		return unitTypes[typeId].frameData;
	}

	/**
	 * Frees the animations of registry entries whose id matches no group of an active unit or,
	 * when the canvas includes reserves, of a reserve unit. Only entries with a loaded main
	 * animation are checked, and their fallback is freed with them.
	 */
	static void releaseUnusedResources(GameScreen game) {
		Vector activeUnits = game.getActiveUnits();
		Vector groupIds = new Vector();
		for (byte b = 0; b < activeUnits.size(); b++) {
			BattleUnit unit = (BattleUnit) activeUnits.elementAt(b);
			ResourceSpec spec = unitTypes[unit.typeId];
			// Group ids are collected as strings and parsed back to ints below.
			groupIds.addElement(new StringBuffer().append("").append(spec.groupId).toString());
		}
		if (GameScreen.canvas.includeReserve) {
			for (byte b = 0; b < game.reserveUnits.size(); b++) {
				ReserveUnit reserve = (ReserveUnit) game.reserveUnits.elementAt(b);
				ResourceSpec spec = unitTypes[reserve.typeId];
				groupIds.addElement(new StringBuffer().append("").append(spec.groupId).toString());
			}
		}
		int[] ids = new int[groupIds.size()];
		for (byte b = 0; b < ids.length; b++) {
			ids[b] = Integer.parseInt((String) groupIds.elementAt(b));
		}
		int used = 0;
		// used marks an entry matched by any collected id and is cleared after each entry.
		for (int n = 0; n < ResourceRegistry.entries.length; n++) {
			for (byte b = 0; b < ids.length; b++) {
				if (ResourceRegistry.entries[n] != null && ResourceRegistry.entries[n].animation != null
						&& ResourceRegistry.entries[n].id == ids[b]) {
					used = 1;
					break;
				}
			}
			if (used == 0 && ResourceRegistry.entries[n] != null && ResourceRegistry.entries[n].animation != null) {
				Animation.release(ResourceRegistry.entries[n].animation);
				ResourceRegistry.entries[n].animation = null;
				Animation.release(ResourceRegistry.entries[n].fallback);
				ResourceRegistry.entries[n].fallback = null;
			}
			used = 0;
		}
	}

	/**
	 * Phase 10 ends when globalTimer passes 9, and globalTimer is not reset here.
	 */
	static void startWait(BattleUnit unit, int side) {
		unit.targetIndex = -1;
		unit.phaseTimer = 10;
		unit.battleSide = side;
		unit.pendingDamageAmount = 0;
		unit.frame = 0;
		unit.frameTick = 0;
	}

	/**
	 * Puts each in-battle skill target into phase 11 with the amount at the same index, so amounts
	 * needs no more entries than game.skillTargets has; the caster's own phase is not changed.
	 */
	static void startHeal(BattleUnit unit, int[] amounts, boolean playerSide, int side, boolean boss) {
		unit.isPlayerSide = playerSide;
		unit.targetIndex = -1;
		unit.battleSide = side;
		unit.isBoss = boss;
		for (byte b = 0; b < amounts.length; b++) {
			if (unit.game.skillTargets[b] != null && unit.game.skillTargets[b].isInBattle) {
				unit.game.skillTargets[b].pendingDamageAmount = amounts[b];
				unit.game.skillTargets[b].phaseTimer = 11;
				unit.game.skillTargets[b].frame = 0;
				unit.game.skillTargets[b].frameTick = 0;
				unit.game.skillTargets[b].targetIndex = -1;
				unit.game.skillTargets[b].frameIndex = 0;
				unit.game.skillTargets[b].isBoss = boss;
			}
		}
		unit.frame = 0;
		unit.frameTick = 0;
	}

	/**
	 * Starts the escape sequence (phase 13) and resets the shared phase counters.
	 */
	static void startEscape(BattleUnit unit) {
		unit.targetIndex = -1;
		unit.battleSide = 1;
		unit.frame = 0;
		unit.frameTick = 0;
		unit.phaseTimer = 13;
		globalPhase = 0;
		globalTimer = 0;
	}

	/**
	 * Type table indexed by typeId: category, eight base values, name, resource group id and frame
	 * data.
	 */
	static ResourceSpec[] unitTypes = null;

	boolean active = true;

	short[] statValues;

	int posX;
	int posY;

	int spriteWidth;
	int spriteHeight;

	String label = "";
	/**
	 * Per-target effects of the current cast, index-aligned with game.skillTargets.
	 */
	private BadgeDrawer[] items;
	boolean acted = false;
	boolean selected = false;

	private GameScreen game;

	int typeId;

	int baseTypeId;

	int hp;
	int maxHpBase;
	int maxHp;

	int attack;
	int attackBase;

	int defense;
	int defenseBase;

	/**
	 * Queue of HpPopup entries added by hits, heals and energy gains.
	 */
	Vector effects;

	int shield;
	int shieldBase;

	int evade;
	int evadeBase;

	int critical;
	int criticalBase;

	int power;
	int powerBase;

	int energy;
	int maxEnergy;
	int energyBase;

	int morale;

	int moraleMax = 100;

	// current action: 0 idle, 1 attack, 2 hit, 3 dying, 6 skill, 7 advance, 10 wait, 11 heal, 12 group reset, 13 escape
	int phaseTimer;

	/**
	 * Counts down once per draw in the hit phase while its icon is shown.
	 */
	int flashTimer;

	short moveStep = 0;

	/**
	 * Hit animation countdown, set to 20 by takeDamage and lowered once per update.
	 */
	private int animTimer = 0;

	/**
	 * Death animation frame counter.
	 */
	private int idleTimer = 0;

	int pendingDamage = 0;

	/**
	 * Melee damage waiting to land, or the amount of a pending heal.
	 */
	private int pendingDamageAmount = 0;

	private int cooldown = 0;

	/**
	 * Number of effect passes left in a cast, starting at 10.
	 */
	private int skillTimer = 0;

	boolean isFrontline;

	/**
	 * View of the cast in progress; null outside a cast and after it finishes.
	 */
	ItemView formation = null;

	int level = 0;
	int xpPool = 0;
	int levelCost = 0;
	public static int maxLevel = 99;
	static byte skillColumns = 2;

	/**
	 * One row per skill: [0] skill id or -1 when free, [1] skill level.
	 */
	int[][] skillSlots = new int[30][skillColumns];

	boolean isInBattle = true;

	ItemTable[] equipment;

	int[] slotTypes;

	private int targetIndex = -1;

	int skillCountRegular = 0;

	int skillCountSpecial = 0;

	int spare1 = 0;

	int battleSide = 0;

	int spare2 = 0;

	static boolean spare3 = false;

	int frame = 0;

	/**
	 * Frame counter for the hit, heal and revive playback.
	 */
	private int frameIndex = 0;

	boolean isAnimating;

	int frameTick = 0;

	/**
	 * Set when the cast animation has finished and the unit is waiting for the particles and
	 * effects.
	 */
	private boolean waiting = false;

	private boolean isBoss = false;

	/**
	 * Active effects as BadgeDrawer objects; null means every effect query reports none.
	 */
	Vector itemList;

	boolean[] flags = new boolean[2];

	boolean isDefending = false;

	private boolean isPlayerSide = false;

	/**
	 * Sub-phase of the running action, shared by all units.
	 */
	private static int globalPhase = 0;

	static int globalTimer = 0;

	/**
	 * Draw countdowns for the hit and crit bonus icons; while either is above 0, the second group
	 * of skill effects is refused.
	 */
	int lastHitBonus;

	int lastCritBonus;
}
