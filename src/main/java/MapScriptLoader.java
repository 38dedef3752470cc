/*
 * Parses a map's line-based "@tag=value" script text, whose lines end in CRLF, into the
 * GameScreen's caption, title, roles, areas, sprites and their event lists. A load method reads
 * the resource and calls parseScript, which applies the header tags and picks phase blocks by task
 * state. Each picked block goes to parseMapObjects, which builds objects and then passes event
 * groups on through parseEventGroup, parseEventList and parseEvent, one event per "@eid" piece.
 * Every result is written into the shared GameScreen and accumulates across blocks. An object must
 * be built before any event that names it, because events find their targets by id through
 * findMapObject.
 */
import java.util.Vector;

/**
 * Reads the text scripts of a map and builds its roles, areas, sprites and
 * their event lists.
 */
public final class MapScriptLoader {
	/**
	 * Shared game state that every parse step reads (task lists, player, move speed) and writes
	 * (caption, title, actors, items, actorsCopy, dirty2, event frames); the loader keeps no parse
	 * state of its own between calls.
	 */
	private GameScreen game;

	public MapScriptLoader(GameScreen game) {
		this.game = game;
	}

	/**
	 * Loads the role script of a map and parses it into the screen. A null or empty resource
	 * returns without touching the screen. Objects are appended to what the screen already holds;
	 * this method does not clear objects from an earlier load.
	 */
	final void loadRoleScript(int mapID) {
		String mapScript = null;
		// The resource name is the map id followed directly by "rs" with no separator, so map 12
		// reads "/maps/12rs".
		mapScript = GameScreen.canvas.readResource("/maps/" + mapID + "rs");
		if (mapScript == null || mapScript.equals("")) {
			System.gc();
			return;
		}
		parseScript(mapScript);
		// Once parsing returns, the script string and every substring cut from it are
		// unreferenced, and a collection is requested.
		System.gc();
	}

	/**
	 * Reads the header tags, then picks phase blocks by task state and hands each picked block to
	 * parseMapObjects. Every lookup starts at offset 0 and takes the first match, so each marker
	 * is honoured once per script and duplicates are ignored. Blocks are applied in this order:
	 * the common block, not-yet-taken tasks, taskList from last to first, then entries from last
	 * to first. Because objects accumulate, a later block's events may refer to roles that an
	 * earlier block built.
	 */
	private void parseScript(String script) {
		int i = 0;

		int key = 0;
		int end = 0;
		// The value runs from the first "=" after @name to the next CRLF, so "@name=Old Town\r\n"
		// sets the caption to "Old Town". The line must end with CRLF, or substring is given -1
		// and throws.
		int mapName = script.indexOf("@name", i);
		if (mapName != -1) {
			key = script.indexOf("=", mapName);
			end = script.indexOf("\r\n", key);
			this.game.caption = script.substring(key + 1, end);
		}

		// Only the presence of the tag counts and any value after it is ignored; this method only
		// ever sets the flag, never clears it.
		int noAttack = script.indexOf("@noAttack", i);
		if (noAttack != -1) {
			this.game.noEncounters = true;
		}

		int appearEnemy = script.indexOf("@appearEnemy", i);
		if (appearEnemy != -1) {
			end = script.indexOf("|", appearEnemy);
			String str = script.substring(end + 1, script.indexOf("\r\n",
					end));
			str.trim();
		}

		// The value is cut the same way as @name: the text between "=" and CRLF becomes the screen
		// title.
		int attackPath = script.indexOf("@attackPath=", i);
		if (attackPath != -1) {
			key = script.indexOf("=", attackPath);
			end = script.indexOf("\r\n", key);
			this.game.title = script.substring(key + 1, end);
		}

		// The common block spans from the end of its marker line to the next @phaseEnd. Cutting at
		// end + 1 starts on the '\n' of the CRLF, and trim() removes it together with any
		// surrounding blanks. A block with no @phaseEnd after it makes substring throw.
		int phaseStart = script.indexOf("@phaseAllStart", i);
		String roleScript;
		if (phaseStart != -1) {
			end = script.indexOf("\r\n", phaseStart);
			int blockEnd = script.indexOf("@phaseEnd", end);
			roleScript = script.substring(end + 1, blockEnd).trim();
			parseMapObjects(roleScript);
		}

		// Phases shown while a task has not been taken yet
		int[] taskIds = TaskTable.getTaskIds();
		// hasTask is tested first, so the marker is searched only for tasks that are in neither
		// list, and phaseStart is assigned inside the condition. With ids {3, 5} and task 3 held,
		// only "@phase5UnGetStart" is looked up.
		for (int j = 0; j < (taskIds).length; j++) {
			if ((hasTask(taskIds[j]))
					|| ((phaseStart = script.indexOf("@phase" + taskIds[j] + "UnGetStart", i)) == -1)) {
				continue;
			}
			end = script.indexOf("\r\n", phaseStart);
			int blockEnd = script.indexOf("@phaseEnd", end);
			roleScript = script.substring(end + 1, blockEnd).trim();
			parseMapObjects(roleScript);
		}

		int count = this.game.taskList.size();
		if (count > 0) {
			// Walks taskList backwards, and each task selects exactly one block by its flags:
			// locked and hidden gives "AllFinish", locked alone gives "Finish", anything else
			// gives "UnFinish". For id 7, locked but not hidden, the marker is
			// "@phase7FinishStart".
			for (int j = count - 1; j >= 0; j--) {
				String stateName = null;
				TaskTable task = (TaskTable) this.game.taskList.elementAt(j);
				if ((task.locked) && (task.hidden))
					stateName = "AllFinish";
				else if (task.locked)
					stateName = "Finish";
				else {
					stateName = "UnFinish";
				}

				phaseStart = script.indexOf("@phase" + task.id + stateName
						+ "Start", i);
				if (phaseStart != -1) {
					end = script.indexOf("\r\n", phaseStart);
					int blockEnd = script.indexOf("@phaseEnd", end);
					roleScript = script.substring(end + 1, blockEnd).trim();
					parseMapObjects(roleScript);
				}
			}
		}

		// Entries get the same state choice as taskList. A locked-and-hidden entry may also pull
		// in a second block after its "AllFinish" block.
		count = this.game.entries.size();
		for (int j = count - 1; j >= 0; j--) {
			String stateName = null;
			TaskTable task = (TaskTable) this.game.entries.elementAt(j);
			if ((task.locked) && (task.hidden))
				stateName = "AllFinish";
			else if (task.locked)
				stateName = "Finish";
			else {
				stateName = "UnFinish";
			}

			phaseStart = script.indexOf("@phase" + task.id + stateName
					+ "Start", i);
			if (phaseStart != -1) {
				end = script.indexOf("\r\n", phaseStart);
				int blockEnd = script.indexOf("@phaseEnd", end);
				roleScript = script.substring(end + 1, blockEnd).trim();
				parseMapObjects(roleScript);
			}

			// Moves on to the next entry unless the task is both locked and hidden and
			// "@phase<id>FinishAndAllFinishStart" exists. The marker search runs only when both
			// flags hold.
			if ((!task.locked) || (!task.hidden)
					|| ((phaseStart = script.indexOf("@phase" + task.id
							+ "FinishAndAllFinish" + "Start", i)) == -1))
				continue;
			end = script.indexOf("\r\n", phaseStart);
			int blockEnd = script.indexOf("@phaseEnd", end);
			roleScript = script.substring(end + 1, blockEnd).trim();
			parseMapObjects(roleScript);
		}
	}

	/**
	 * Loads "/maps/<mapID>es" and runs it through the same parser as the role script, so it may
	 * carry the same header tags and phase blocks. An absent or empty resource changes nothing.
	 */
	final void loadEventScript(int mapID) {
		String mapScript = null;
		mapScript = GameScreen.canvas.readResource("/maps/" + mapID + "es");
		if (mapScript == null || mapScript.equals("")) {
			System.gc();
			return;
		}
		parseScript(mapScript);
		System.gc();
	}

	/**
	 * Builds objects from one phase block in a fixed order: roles, role events, areas, area
	 * events, then sprites. Roles and areas must be built before their event groups are read,
	 * because parseEventGroup finds its target through findMapObject and drops any group whose
	 * object does not exist yet. Each start marker needs a matching end marker after it, or
	 * substring is given -1 and throws.
	 */
	private void parseMapObjects(String script) {
		int key = 0;
		int nextPos = 0;

		String curScript = null;

		int i2 = 0;

		// @unRelive anywhere in the block clears dirty2; when the tag is absent the flag keeps its
		// current value.
		int objID = script.indexOf("@unRelive", key);
		if (objID != -1) {
			this.game.dirty2 = false;
		}
		key = script.indexOf("@roleStart", key);
		while (key != -1) {
			nextPos = script.indexOf("@roleEnd", key);

			// The cut starts one past the start marker's '@', so the role text begins "roleStart".
			// Field tags are searched from offset 0 of this cut, so only the first @x, @y or @dir
			// in a role block counts.
			curScript = script.substring(key + 1, nextPos);

			int objectId = 0;
			int id = 0;

			int x_ = 0;
			int y_ = 0;

			// @objID is optional and stays 0 when absent; its value must fill the rest of its line
			// up to the CRLF.
			objID = curScript.indexOf("@objID", i2);
			if (objID != -1) {
				objID = curScript.indexOf("=", objID);
				objectId = Integer.parseInt(curScript.substring(objID + 1, curScript
						.indexOf("\r\n", objID)));
			}

			// A role block without @id builds nothing, even if it has @objID and coordinates. The
			// case-sensitive search for "@id" does not match inside "@objID". From here on, key
			// holds an offset into curScript.
			key = curScript.indexOf("@id", i2);
			if (key != -1) {
				objID = curScript.indexOf("=", key);
				id = Integer.parseInt(curScript.substring(objID + 1,
						curScript.indexOf("\r\n", objID)));

				key = curScript.indexOf("@x", i2);
				if (key != -1) {
					objID = curScript.indexOf("=", key);
					x_ = Integer.parseInt(curScript.substring(objID + 1,
							curScript.indexOf("\r\n", objID)));
				}

				key = curScript.indexOf("@y", i2);
				if (key != -1) {
					objID = curScript.indexOf("=", key);
					y_ = Integer.parseInt(curScript.substring(objID + 1,
							curScript.indexOf("\r\n", objID)));
				}

				// Script coordinates pass through snapToTileX and snapToTileY before the sprite is
				// built; a missing @x or @y gives 0.
				Sprite m = new Sprite(this.game, GameScreen.snapToTileX(x_),
						GameScreen.snapToTileY(y_), 0, this.game.moveSpeed,
						objectId, id, 1);

				// Direction words map to up 0, down 2, left -1 and right 1. A missing @dir gives
				// 0. An unknown word assigns nothing, so the sprite keeps whatever direction its
				// constructor set.
				key = curScript.indexOf("@dir", i2);

				if (key != -1) {
					objID = curScript.indexOf("=", key);
					String dir = curScript.substring(objID + 1, curScript
							.indexOf("\r\n", objID));
					if (dir.equals("up"))
						m.direction = 0;
					else if (dir.equals("down"))
						m.direction = 2;
					else if (dir.equals("left"))
						m.direction = -1;
					else if (dir.equals("right"))
						m.direction = 1;
				}
				else {
					m.direction = 0;
				}
				// Called after the direction is assigned, so it sees the final direction.
				Sprite.selectStandAnim(m);

				// addSprite returns the array to keep, so the field is reassigned. The true flag
				// here differs from the false used for actorsCopy below.
				this.game.actors = GameScreen.addSprite(this.game.actors, m,
						true);
			}

			// key was reused for offsets inside curScript, so the next block is searched in the
			// full script from this block's end marker. Without this step the two offset spaces
			// would be mixed.
			key = script.indexOf("@roleStart", nextPos);
		}

		// Role event groups are read only after every role block of this phase block exists, so an
		// event group may name any role in the block, whatever their textual order.
		key = script.indexOf("@roleEventStart", 0);
		while (key != -1) {
			nextPos = script.indexOf("@roleEventEnd", key);
			curScript = script.substring(key + 1, nextPos);

			// The value 16 makes findMapObject look at the player and the actors array.
			parseEventGroup(curScript, 16);

			key = script.indexOf("@roleEventStart", nextPos);
		}

		// Area blocks are cut like role blocks and build MessageItem objects in game.items, which
		// findMapObject searches for type 50.
		key = script.indexOf("@areaStart", 0);
		while (key != -1) {
			nextPos = script.indexOf("@areaEnd", key);
			curScript = script.substring(key + 1, nextPos);

			int objectId = 0;
			int objWidth = 0;
			int objHeight = 0;

			int x_ = 0;
			int y_ = 0;

			objID = curScript.indexOf("@objID", i2);
			if (objID != -1) {
				objID = curScript.indexOf("=", objID);
				objectId = Integer.parseInt(curScript.substring(objID + 1,
						curScript.indexOf("\r\n", objID)));
			}

			key = curScript.indexOf("@id", i2);
			if (key != -1) {
				objID = curScript.indexOf("=", key);
				int id = Integer.parseInt(curScript.substring(objID + 1,
						curScript.indexOf("\r\n", objID)));

				// This tag is searched without a leading '@'. If the named task is already in
				// taskList or entries, the area is not built. key is recomputed here because
				// continue skips the advance at the end of the loop; without it, key would still
				// hold an offset into curScript.
				int hidePos = curScript.indexOf("noTaskID", i2);
				if (hidePos != -1) {
					objID = curScript.indexOf("=", hidePos);
					int taskID = Integer.parseInt(curScript.substring(objID + 1,
							curScript.indexOf("\r\n", objID)));
					if (hasTask(taskID)) {
						key = script.indexOf("@areaStart", nextPos);
						continue;
					}
				}

				key = curScript.indexOf("@x", i2);
				if (key != -1) {
					objID = curScript.indexOf("=", key);
					x_ = Integer.parseInt(curScript.substring(objID + 1,
							curScript.indexOf("\r\n", objID)));
				}

				key = curScript.indexOf("@y", i2);
				if (key != -1) {
					objID = curScript.indexOf("=", key);
					y_ = Integer.parseInt(curScript.substring(objID + 1,
							curScript.indexOf("\r\n", objID)));
				}

				// @width and @height count tiles: width=3 becomes 3 * TileMap.tileWidth pixels. A
				// missing value gives 0.
				key = curScript.indexOf("@width", i2);
				if (key != -1) {
					objID = curScript.indexOf("=", key);
					objWidth = Integer.parseInt(curScript.substring(objID + 1,
							curScript.indexOf("\r\n", objID)));
				}

				key = curScript.indexOf("@height", i2);
				if (key != -1) {
					objID = curScript.indexOf("=", key);
					objHeight = Integer.parseInt(curScript.substring(objID + 1,
							curScript.indexOf("\r\n", objID)));
				}

				// Direction words become the strings "0", "2", "-1" and "1". An unrecognised word
				// is passed on unchanged, and a missing @dir gives the empty string.
				key = curScript.indexOf("@dir", i2);
				String dir = "";
				if (key != -1) {
					objID = curScript.indexOf("=", key);
					dir = curScript.substring(objID + 1, curScript
							.indexOf("\r\n", objID));
					if (dir.equals("up")) {
						dir = "0";
					} else if (dir.equals("down")) {
						dir = "2";
					} else if (dir.equals("left")) {
						dir = "-1";
					} else if (dir.equals("right")) {
						dir = "1";
					}
				}

				MessageItem m = new MessageItem(this.game,
						GameScreen.snapToTileX(x_),
						GameScreen.snapToTileY(y_),
						objWidth * TileMap.tileWidth,
						objHeight * TileMap.tileHeight, objectId, id, 50,
						dir);

				this.game.items.addElement(m);
			}

			key = script.indexOf("@areaStart", nextPos);
		}

		key = script.indexOf("@areaEventStart", 0);
		while (key != -1) {
			nextPos = script.indexOf("@areaEventEnd", key);
			curScript = script.substring(key + 1, nextPos);

			// The value 50 makes findMapObject look in game.items, where the areas above were
			// added.
			parseEventGroup(curScript, 50);

			key = script.indexOf("@areaEventStart", nextPos);
		}

		key = script.indexOf("@boxStart", 0);
		while (key != -1) {
			nextPos = script.indexOf("@boxEnd", key);
			curScript = script.substring(key + 1, nextPos);
			key = script.indexOf("@boxStart", nextPos);
		}

		// Sprite blocks read the same fields as roles, but they always face 0, get no stand
		// animation and go to actorsCopy. findMapObject never searches actorsCopy, so no event
		// group can target a sprite.
		key = script.indexOf("@spriteStart", 0);
		while (key != -1) {
			nextPos = script.indexOf("@spriteEnd", key);
			curScript = script.substring(key + 1, nextPos);

			int objectId = 0;
			int id = 0;

			int x_ = 0;
			int y_ = 0;

			objID = curScript.indexOf("@objID", i2);
			if (objID != -1) {
				objID = curScript.indexOf("=", objID);
				objectId = Integer.parseInt(curScript.substring(objID + 1,
						curScript.indexOf("\r\n", objID)));
			}

			key = curScript.indexOf("@id", i2);
			if (key != -1) {
				objID = curScript.indexOf("=", key);
				id = Integer.parseInt(curScript.substring(objID + 1,
						curScript.indexOf("\r\n", objID)));

				key = curScript.indexOf("@x", i2);
				if (key != -1) {
					objID = curScript.indexOf("=", key);
					x_ = Integer.parseInt(curScript.substring(objID + 1,
							curScript.indexOf("\r\n", objID)));
				}

				key = curScript.indexOf("@y", i2);
				if (key != -1) {
					objID = curScript.indexOf("=", key);
					y_ = Integer.parseInt(curScript.substring(objID + 1,
							curScript.indexOf("\r\n", objID)));
				}

				Sprite m = new Sprite(this.game, GameScreen.snapToTileX(x_),
						GameScreen.snapToTileY(y_), 0, this.game.moveSpeed,
						objectId, id, 1);
				m.direction = 0;
				this.game.actorsCopy = GameScreen.addSprite(this.game.actorsCopy,
						m, false);
			}

			key = script.indexOf("@spriteStart", nextPos);
		}
	}

	private Sequence findMapObject(int targetID, int type) {
		if (type == 16) {
			if (targetID == 1) {
				return this.game.player;
			}
			// A null or empty actors array returns null rather than failing.
			if ((this.game.actors == null) || (this.game.actors.length <= 0)) {
				return null;
			}
			for (int i = 0; i < (this.game.actors).length; i++) {
				Sequence actor = this.game.actors[i];
				// Objects are matched on their id field, which holds the script "@id".
				if (actor.id == targetID) {
					return actor;
				}
			}
		} else if (type == 50) {
			int count = this.game.items.size();
			for (int i = 0; i < count; i++) {
				Sequence actor = (Sequence) this.game.items
						.elementAt(i);
				if (actor.id == targetID) {
					return actor;
				}
			}
		}
		return null;
	}

	/**
	 * True when the id is in taskList or entries, whatever the task's flags. Areas, event groups
	 * and UnGet phases use it to leave content out once a task is held.
	 */
	private boolean hasTask(int taskId) {
		int count = this.game.taskList.size();
		for (int i = 0; i < count; i++) {
			TaskTable task = (TaskTable) this.game.taskList
					.elementAt(i);
			if (task.id == taskId) {
				return true;
			}
		}
		count = this.game.entries.size();
		for (int i = 0; i < count; i++) {
			TaskTable task = (TaskTable) this.game.entries
					.elementAt(i);
			if (task.id == taskId) {
				return true;
			}
		}
		return false;
	}

	private void parseEventGroup(String script, int sequenceType) {
		int i2 = 0;

		int objID = 0;

		int hidePos = script.indexOf("@id", i2);
		if (hidePos == -1) {
			return;
		}

		objID = script.indexOf("=", hidePos);
		int id = Integer.parseInt(script.substring(objID + 1, script.indexOf(
				"\r\n", objID)));
		// If the named task is already held, no events are attached and the object's frames stay as
		// they were.
		hidePos = script.indexOf("noTaskID", i2);
		if (hidePos != -1) {
			objID = script.indexOf("=", hidePos);
			int taskID = Integer.parseInt(script.substring(objID + 1, script
					.indexOf("\r\n", objID)));
			if (hasTask(taskID)) {
				return;
			}
		}

		Sequence sequence = findMapObject(id, sequenceType);
		// Events of a role or area that was not created (no "@id", or skipped by noTaskID) are
		// dropped with it.
		if (sequence == null) {
			return;
		}

		Vector frame = null;

		// Each sectionEnd must be found after its sectionStart, or substring throws. curScript
		// keeps the leading "@beS", and every @eid line inside it must end with CRLF before @beE.
		int sectionStart = script.indexOf("@beS", i2);
		while (sectionStart != -1) {
			int sectionEnd = script.indexOf("@beE", sectionStart);
			int beid = 0;
			String curScript = script.substring(sectionStart, sectionEnd);

			// @beid is looked up in the group text from the section start, so each section must
			// carry its own @beid before the next section begins; its value must parse as an int.
			objID = script.indexOf("=", script.indexOf("@beid", sectionStart));
			beid = Integer.parseInt(script.substring(objID + 1, script
					.indexOf("\r\n", objID)));

			// A section reported as done adds no frame, and the loop moves on to the next @beS.
			if (this.game.isTaskDone(beid)) {
				sectionStart = script.indexOf("@beS", sectionEnd);
				if (frame != null) {
					if (frame.size() > 0) {
						if (sequence.frames == null) {
							sequence.frames = new Vector();
						}
						sequence.frames.addElement(frame);
					}
				}

				frame = null;
				continue;
			}

			int auto = curScript.indexOf("@auto", i2);
			int eid = curScript.indexOf("@eid", i2);
			// Frame header: four strings in this order are beid, auto flag, attack flag and image
			// hint. A section with @beid=3 and @auto, but no @atattack or @imgHint, starts
			// ["3","1","0","0"]. Event groups from the @eid lines follow from index 4.
			Vector taskData = new Vector();
			taskData.addElement(new StringBuffer().append("").append(beid)
					.toString());
			if (auto != -1) {
				taskData.addElement("1");
			} else {
				taskData.addElement("0");
			}

			int atAttack = curScript.indexOf("@atattack", i2);
			if (atAttack != -1) {
				taskData.addElement("1");
			} else {
				taskData.addElement("0");
			}

			// The hint value runs from the first "=" after @imgHint= to the CRLF that ends that
			// line.
			int imgHint = curScript.indexOf("@imgHint=", i2);
			if (imgHint != -1) {
				objID = curScript.indexOf("\r\n", imgHint);
				objID = curScript.indexOf("=", imgHint);
				taskData.addElement(curScript.substring(objID + 1, curScript
						.indexOf("\r\n", imgHint)));
			} else {
				taskData.addElement("0");
			}

			// Each line starting with @eid holds one group of events
			while (eid != -1) {
				// Each line is passed without its CRLF, so values read up to the end of the string
				// stop at the end of the line. Several @eid tags on one line form a single group,
				// and the next search begins after this line's CRLF.
				int key = curScript.indexOf("\r\n", eid);
				parseEventList(curScript.substring(eid, key), taskData, sequence);
				eid = curScript.indexOf("@eid", key);
			}

			sectionStart = script.indexOf("@beS", sectionEnd);
			// taskData always holds the four header strings, so every section that is not skipped
			// adds one frame; frames is created on first use.
			if (taskData != null) {
				frame = taskData;

				if (frame.size() > 0) {
					if (sequence.frames == null) {
						sequence.frames = new Vector();
					}
					sequence.frames.addElement(frame);
				}
			}

			frame = null;
		}

		// Recomputed after each group, so an object with several groups ends with a value over all
		// its frames. If no frame was ever added to this object, frames is still null and
		// firstAvailableTask receives null.
		sequence.activeFrame = this.game.firstAvailableTask(sequence.frames);
	}

	private Slot parseEvent(String str, Sequence owner) {
		Slot ret = null;

		int pos = 0;

		pos = str.indexOf("=", str.indexOf("@eid", pos));

		// With no '|', the name runs to the end and eid stays empty. That suits only names that
		// read no tags, such as SAVE_GAME_EVENT.
		int end = str.indexOf("|", pos);
		String eid = "";
		if (end == -1)
			end = str.length();
		else {
			eid = str.substring(pos + 1, str.length());
		}

		int pos2 = 0;
		int end2 = 0;

		String eidStr = str.substring(pos + 1, end);

		// Each tag lookup takes the first place its text occurs, then the first '=' after it. When
		// a tag is absent, indexOf returns -1 and the '=' search starts at 0, so the first
		// parameter's value is read instead. A value ends at the next '|'. Where -1 is checked, it
		// may instead end at the end of the piece; where it is not checked, that tag must be
		// followed by '|'.
		if (eidStr.equals("AUTOHINT_EVENT")) {
			pos2 = eid.indexOf("=", pos2);
			end2 = eid.length();
			String txt = eid.substring(pos2 + 1, end2);
			// The text is everything after the first '=' in eid, whichever tag name precedes it.
			ret = new TextEvent(5, txt, null);
		} else if (eidStr.equals("EFFECT_POET_EVENT")) {
			// The @str and @path values must each end at '|'. @speed is read to the end of the
			// piece, so it must come last.
			pos2 = eid.indexOf("=", eid.indexOf("@str=", pos2));
			end2 = eid.indexOf("|", pos2);
			String txt = eid.substring(pos2 + 1, end2);

			pos2 = eid.indexOf("=", eid.indexOf("@path=", end2));
			end2 = eid.indexOf("|", pos2);
			String path = eid.substring(pos2 + 1, end2);

			pos2 = eid.indexOf("=", eid.indexOf("@speed=", pos2));
			end2 = eid.length();
			String speed = eid.substring(pos2 + 1, end2);
			int sp = Integer.parseInt(speed);

			ret = new TextEvent(69, txt, path, sp);
		} else if (eidStr.equals("SHINE_EVENT")) {
			pos2 = eid.indexOf("=", eid.indexOf("@mID", pos2));
			end2 = eid.length();
			String mID = eid.substring(pos2 + 1, end2);
			// A role id that is not found gives a null target, which is still passed on.
			Sequence target = findMapObject(Integer.parseInt(mID), 16);

			ret = new Element(59, 0, target);
		} else if (eidStr.equals("SET_MANISCANSEE_EVENT")) {
			pos2 = eid.indexOf("=", eid.indexOf("@mID=", pos2));
			end2 = eid.indexOf("|", pos2);
			String mID = eid.substring(pos2 + 1, end2);
			Sequence target = findMapObject(Integer.parseInt(mID), 16);

			// Only the exact value "T" enables; any other value gives 0.
			pos2 = eid.indexOf("=", eid.indexOf("|@is=", end2));
			end2 = eid.length();
			String see = eid.substring(pos2 + 1, end2);
			int enabled = 0;
			if (see.equals("T")) {
				enabled = 1;
			}
			ret = new Element(60, enabled, target);
		} else if (eidStr.equals("DAOGUANG_EVENT")) {
			ret = new Slot(61);
		} else if (eidStr.equals("SPEAK_EVENT")) {
			pos2 = 0;
			end2 = 0;
			pos2 = eid.indexOf("=", eid.indexOf("@mID", pos2));
			end2 = eid.indexOf("|", pos2);
			String mID = eid.substring(pos2 + 1, end2);
			// A blank @mID keeps the group's own object as speaker. Reassigning owner affects only
			// this call, so the next event on the line starts again from the group's object. @mID
			// must be followed by '|'.
			if (!mID.trim().equals("")) {
				owner = findMapObject(Integer.parseInt(mID), 16);
			}
			// The text is everything after the first '=' that follows the @mID value, up to the
			// end of the line.
			String txt = eid.substring(eid.indexOf("=", end2) + 1, eid
					.length());
			ret = new TextEvent(0, txt, owner);

			int tagPos = 0;
			// These flags are detected anywhere in the piece, in any order.
			tagPos = eid.indexOf("@isTurn=F", tagPos);
			if (tagPos != -1) {
				((TextEvent) ret).turn = false;
			}
			tagPos = 0;
			tagPos = eid.indexOf("@blackScreen", tagPos);
			if (tagPos != -1) {
				((TextEvent) ret).blackScreen = true;
			}
		} else if (eidStr.equals("FocusMoveEvent")) {
			pos2 = eid.indexOf("=", eid.indexOf("@x=", pos2));
			end2 = eid.indexOf("|", pos2);
			String x = eid.substring(pos2 + 1, end2);
			int xx = Integer.parseInt(x);

			pos2 = eid.indexOf("=", eid.indexOf("@y=", 0));
			end2 = eid.indexOf("|", pos2);
			String y = eid.substring(pos2 + 1, end2);
			int yy = Integer.parseInt(y);

			pos2 = eid.indexOf("=", eid.indexOf("@speed=", 0));
			end2 = eid.indexOf("|", pos2);
			String value = eid.substring(pos2 + 1, end2);
			int speed = Integer.parseInt(value);

			// If @isT= is absent, the '=' search starts at 0 and reads the @x value instead. For
			// "FocusMoveEvent|@x=3|@y=4|@speed=2" that value is "3", which is neither "T" nor "F",
			// so isT stays false. @x, @y and @speed must each be followed by '|'.
			pos2 = eid.indexOf("=", eid.indexOf("@isT=", 0));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			value = eid.substring(pos2 + 1, end2);
			boolean isT = false;
			if (value.equals("T")) {
				isT = true;
			} else if (value.equals("F")) {
				isT = false;
			}
			// The Bullet receives tile-snapped coordinates, like roles and areas.
			ret = new Bullet(6, GameScreen.snapToTileX(xx), GameScreen
					.snapToTileY(yy), speed, isT);
		} else if (eidStr.equals("RECOVER_MONSTER_EVENT")) {
			pos2 = eid.indexOf("=", eid.indexOf("@a=", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String value = eid.substring(pos2 + 1, end2);
			int a = Integer.parseInt(value);
			ret = new Element(74, a);
		} else if (eidStr.equals("REMOVE_MONSTER_EVENT")) {
			pos2 = eid.indexOf("=", eid.indexOf("@a=", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String value = eid.substring(pos2 + 1, end2);
			int a = Integer.parseInt(value);
			ret = new Element(73, a);
		} else if (eidStr.equals("RECOVER_MAP_ROLE_EVENT")) {
			pos2 = eid.indexOf("=", eid.indexOf("@a=", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String value = eid.substring(pos2 + 1, end2);
			int a = Integer.parseInt(value);

			pos2 = eid.indexOf("=", eid.indexOf("@mapID=", 0));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			value = eid.substring(pos2 + 1, end2);
			int mapID = Integer.parseInt(value);
			ret = new Element(78, a, mapID);
		} else if (eidStr.equals("RECOVER_ROLL_EVENT")) {
			pos2 = eid.indexOf("=", eid.indexOf("@a=", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String value = eid.substring(pos2 + 1, end2);
			int a = Integer.parseInt(value);
			ret = new Element(71, a);
		} else if (eidStr.equals("SET_FLY_EVENT")) {
			pos2 = eid.indexOf("=", eid.indexOf("@a=", pos2));
			end2 = eid.length();
			String value = eid.substring(pos2 + 1, end2);
			int a = 0;
			// Only the exact word "true" gives 1; any other value gives 0.
			if (value.equals("true")) {
				a = 1;
			}
			ret = new Element(72, a);
		} else if (eidStr.equals("DEL_MAP_ROLE_EVENT")) {
			pos2 = eid.indexOf("=", eid.indexOf("@a=", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String value = eid.substring(pos2 + 1, end2);
			int a = Integer.parseInt(value);

			pos2 = eid.indexOf("=", eid.indexOf("@mapID=", 0));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			value = eid.substring(pos2 + 1, end2);
			int mapID = Integer.parseInt(value);
			ret = new Element(77, a, mapID);
		} else if (eidStr.equals("DEL_ROLL_EVENT")) {
			pos2 = eid.indexOf("=", eid.indexOf("@a=", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String value = eid.substring(pos2 + 1, end2);
			int a = Integer.parseInt(value);
			ret = new Element(70, a);
		} else if (eidStr.equals("EFFECT_POET_EVENT")) {
			pos2 = eid.indexOf("=", eid.indexOf("@str=", pos2));
			end2 = eid.indexOf("|", pos2);
			String txt = eid.substring(pos2 + 1, end2);

			pos2 = eid.indexOf("=", eid.indexOf("@path=", end2));
			end2 = eid.indexOf("|", pos2);
			String path = eid.substring(pos2 + 1, end2);

			pos2 = eid.indexOf("=", eid.indexOf("@speed=", pos2));
			end2 = eid.length();
			String speed = eid.substring(pos2 + 1, end2);
			int sp = Integer.parseInt(speed);

			ret = new TextEvent(69, txt, path, sp);
		} else if (eidStr.equals("DEL_EVENT_EVENT")) {
			pos2 = eid.indexOf("=", eid.indexOf("@a=", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String value = eid.substring(pos2 + 1, end2);
			int a = Integer.parseInt(value);
			ret = new Element(11, a);
		} else if (eidStr.equals("MAN_TURN_EVENT")) {
			pos2 = eid.indexOf("=", eid.indexOf("@mID", pos2));
			end2 = eid.indexOf("|", pos2);
			String mID = eid.substring(pos2 + 1, end2);
			if (!mID.trim().equals("")) {
				owner = findMapObject(Integer.parseInt(mID), 16);
			}
			pos2 = eid.indexOf("=", eid.indexOf("@dir", 0));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String dir = eid.substring(pos2 + 1, end2);
			// An unknown or missing direction word keeps -1, the same code as left.
			int direction = -1;
			if (dir.equals("up"))
				direction = 0;
			else if (dir.equals("down"))
				direction = 2;
			else if (dir.equals("left"))
				direction = -1;
			else if (dir.equals("right")) {
				direction = 1;
			}
			ret = new Element(14, direction, owner);
		} else if (eidStr.equals("DEL_BACKMAN_EVENT")) {
			// @a is read up to the end of the piece, so it must be the last tag. OPEN_MAPPOINT,
			// SHOW_MONSTER, ADD_EXP and ADD_BACKMAN below read it the same way.
			pos2 = eid.indexOf("=", eid.indexOf("@a", pos2));
			end2 = eid.length();
			String a = eid.substring(pos2 + 1, end2);
			int value = Integer.parseInt(a);
			ret = new Element(85, value);
		} else if (eidStr.equals("OPEN_MAPPOINT_EVENT")) {
			pos2 = eid.indexOf("=", eid.indexOf("@a", pos2));
			end2 = eid.length();
			String a = eid.substring(pos2 + 1, end2);
			int value = Integer.parseInt(a);
			ret = new Element(92, value);
		} else if (eidStr.equals("SHOW_MONSTER_EVENT")) {
			pos2 = eid.indexOf("=", eid.indexOf("@a", pos2));
			end2 = eid.length();
			String a = eid.substring(pos2 + 1, end2);
			int value = Integer.parseInt(a);
			ret = new Element(93, value);
		} else if (eidStr.equals("SAVE_GAME_EVENT")) {
			ret = new Slot(91);
		} else if (eidStr.equals("ADD_EXP_EVENT")) {
			pos2 = eid.indexOf("=", eid.indexOf("@a", pos2));
			end2 = eid.length();
			String a = eid.substring(pos2 + 1, end2);
			int value = Integer.parseInt(a);
			ret = new Element(86, value);
		} else if (eidStr.equals("ADD_BACKMAN_EVENT")) {
			pos2 = eid.indexOf("=", eid.indexOf("@a", pos2));
			end2 = eid.length();
			String a = eid.substring(pos2 + 1, end2);
			int value = Integer.parseInt(a);
			ret = new Element(84, value);
		} else if (eidStr.equals("MAN_WAITING_EVENT")) {
			pos2 = eid.indexOf("=", eid.indexOf("@mID", pos2));
			end2 = eid.indexOf("|", pos2);
			String mID = eid.substring(pos2 + 1, end2);
			if (!mID.trim().equals("")) {
				owner = findMapObject(Integer.parseInt(mID), 16);
			}
			// The owner rule matches SPEAK_EVENT, and the @frame value must parse as an int.
			pos2 = eid.indexOf("=", eid.indexOf("@frame", 0));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String frame = eid.substring(pos2 + 1, end2);
			ret = new Element(15, Integer.parseInt(frame), owner);
		} else if (eidStr.equals("GOTO_ITEMSHOP_EVENT")) {
			ret = new Slot(28);
		} else if (eidStr.equals("STAGECHANGE_EVENT")) {
			pos2 = eid.indexOf("=", eid.indexOf("@stage", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String num = eid.substring(pos2 + 1, end2);

			pos2 = eid.indexOf("=", eid.indexOf("@dir", 0));
			end2 = eid.indexOf("|", pos2);
			String dir = eid.substring(pos2 + 1, end2);
			// The default here is 1, the right code, unlike MAN_TURN_EVENT's -1. @dir and @x must
			// each be followed by '|', while @y may end the piece.
			int direction = 1;
			if (dir.equals("up"))
				direction = 0;
			else if (dir.equals("down"))
				direction = 2;
			else if (dir.equals("left"))
				direction = -1;
			else if (dir.equals("right"))
				direction = 1;
			pos2 = eid.indexOf("=", eid.indexOf("@x", 0));
			end2 = eid.indexOf("|", pos2);
			dir = eid.substring(pos2 + 1, end2);
			int x = Integer.parseInt(dir);

			pos2 = eid.indexOf("=", eid.indexOf("@y", 0));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			dir = eid.substring(pos2 + 1, end2);
			int y = Integer.parseInt(dir);

			int stage = Integer.parseInt(num);

			ret = new StageChangeEvent(4, stage, direction, GameScreen
					.snapToTileX(x), GameScreen.snapToTileY(y));
		} else if (eidStr.equals("GOTO_EVENT")) {
			pos2 = eid.indexOf("=", eid.indexOf("@a", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String num = eid.substring(pos2 + 1, end2);
			ret = new Element(37, Integer.parseInt(num));
		} else if (eidStr.equals("GOTO_FIGHT_EVENT")) {
			// noHint stays true unless @needHint appears anywhere in the piece.
			boolean noHint = true;
			int hintPos = eid.indexOf("@needHint", 0);
			if (hintPos != -1) {
				noHint = false;
			}
			pos2 = eid.indexOf("=", eid.indexOf("@win", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String win = eid.substring(pos2 + 1, end2);

			pos2 = eid.indexOf("=", eid.indexOf("@lose", 0));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String lose = eid.substring(pos2 + 1, end2);

			// The monster entries are only read through; the list passed on stays empty
			pos2 = eid.indexOf("@mID", 0);
			Vector mIDs = new Vector();
			while (pos2 != -1) {
				pos2 = eid.indexOf("=", pos2);
				end2 = eid.indexOf("|", pos2);
				if (end2 == -1) {
					end2 = eid.length();
				}
				eid.substring(pos2 + 1, end2);

				pos2 = eid.indexOf("=", eid.indexOf("@level", end2));
				end2 = eid.indexOf("|", pos2);
				if (end2 == -1) {
					end2 = eid.length();
				}
				String level = eid.substring(pos2 + 1, end2);

				pos2 = eid.indexOf("=", eid.indexOf("|@magic=", end2));
				end2 = eid.indexOf("|", pos2);
				if (end2 == -1) {
					end2 = eid.length();
				}
				String magics = eid.substring(pos2 + 1, end2);

				pos2 = eid.indexOf("=", eid.indexOf("|@attackID=", end2));
				end2 = eid.indexOf("|", pos2);
				if (end2 == -1) {
					end2 = eid.length();
				}

				if ((magics != null) && (!magics.equals(""))) {
					int j = 0;
					int next = 0;
					Vector temp = new Vector();
					while ((next = magics.indexOf("&", j)) != -1) {
						temp.addElement(magics.substring(j, next));
						j = next + 1;
					}
					temp.addElement(magics.substring(j, magics.length()));
					int count = temp.size();

					int[] tid = new int[count];
					for (int i = 0; i < count; i++) {
						tid[i] = Integer.parseInt((String) temp
								.elementAt(i));
					}
				}

				String attackID = eid.substring(pos2 + 1, end2);
				if ((attackID != null) && (!attackID.equals(""))) {
					Integer.parseInt(attackID);
				}
				Integer.parseInt(level);

				pos2 = eid.indexOf("@mID", end2);
			}

			ret = new Element(38, mIDs, Integer.parseInt(win), Integer.parseInt(lose), noHint);
		} else if (eidStr.equals("IS_HAVE_ENOUGH_SW")) {
			// Checks of this shape carry a value and two ints, @yes and @no, each searched from
			// the start of the piece, and all three must parse as int. "@a=2|@yes=5|@no=6" gives
			// Element(53, 2, 5, 6).
			pos2 = eid.indexOf("=", eid.indexOf("@a", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String id = eid.substring(pos2 + 1, end2);
			pos2 = eid.indexOf("=", eid.indexOf("@yes", 0));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String yess = eid.substring(pos2 + 1, end2);
			pos2 = eid.indexOf("=", eid.indexOf("@no", 0));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String nos = eid.substring(pos2 + 1, end2);
			ret = new Element(53, Integer.parseInt(id), Integer.parseInt(yess), Integer.parseInt(nos));
		} else if (eidStr.equals("IS_HAVE_LEVEL_MONSTER")) {
			pos2 = eid.indexOf("=", eid.indexOf("@a", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String id = eid.substring(pos2 + 1, end2);
			pos2 = eid.indexOf("=", eid.indexOf("@yes", 0));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String yess = eid.substring(pos2 + 1, end2);
			pos2 = eid.indexOf("=", eid.indexOf("@no", 0));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String nos = eid.substring(pos2 + 1, end2);
			ret = new Element(46, Integer.parseInt(id), Integer.parseInt(yess), Integer.parseInt(nos));
		} else if (eidStr.equals("IS_HAVE_ENOUGH_MONEY")) {
			pos2 = eid.indexOf("=", eid.indexOf("@a", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String id = eid.substring(pos2 + 1, end2);
			pos2 = eid.indexOf("=", eid.indexOf("@yes", 0));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String yess = eid.substring(pos2 + 1, end2);
			pos2 = eid.indexOf("=", eid.indexOf("@no", 0));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String nos = eid.substring(pos2 + 1, end2);
			ret = new Element(47, Integer.parseInt(id), Integer.parseInt(yess), Integer.parseInt(nos));
		} else if (eidStr.equals("SEND_SMS_EVENT")) {
			pos2 = eid.indexOf("=", eid.indexOf("@yes", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String yess = eid.substring(pos2 + 1, end2);
			pos2 = eid.indexOf("=", eid.indexOf("@no", 0));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String nos = eid.substring(pos2 + 1, end2);
			
			// The static stage is written while parsing, not when the event runs: 4 when @count
			// appears anywhere, else 1. The last SEND_SMS_EVENT parsed decides the value.
			if((pos2 = eid.indexOf("@count", 0))==-1){
				GameScreen.stage = 1;
			}else{
				GameScreen.stage = 4;
			}
			ret = new Element(35, 0, Integer.parseInt(yess), Integer.parseInt(nos));
		} else if (eidStr.equals("IS_ALLLEVEL_FINE")) {
			pos2 = eid.indexOf("=", eid.indexOf("@a", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String id = eid.substring(pos2 + 1, end2);
			pos2 = eid.indexOf("=", eid.indexOf("@yes", 0));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String yess = eid.substring(pos2 + 1, end2);
			pos2 = eid.indexOf("=", eid.indexOf("@no", 0));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String nos = eid.substring(pos2 + 1, end2);
			ret = new Element(75, Integer.parseInt(id), Integer.parseInt(yess), Integer.parseInt(nos));
		} else if (eidStr.equals("ADD_SW_EVENT")) {
			pos2 = eid.indexOf("=", eid.indexOf("@a", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String id = eid.substring(pos2 + 1, end2);
			ret = new Element(82, Integer.parseInt(id));
		} else if (eidStr.equals("IS_HAVE_ENOUGH_MONSTER_COUNT")) {
			pos2 = eid.indexOf("=", eid.indexOf("@a", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String id = eid.substring(pos2 + 1, end2);
			pos2 = eid.indexOf("=", eid.indexOf("@yes", 0));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String yess = eid.substring(pos2 + 1, end2);
			pos2 = eid.indexOf("=", eid.indexOf("@no", 0));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String nos = eid.substring(pos2 + 1, end2);
			ret = new Element(57, Integer.parseInt(id), Integer.parseInt(yess), Integer.parseInt(nos));
		} else if (eidStr.equals("DEL_DIF_ITEM")) {
			pos2 = eid.indexOf("=", eid.indexOf("@a", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String ids = eid.substring(pos2 + 1, end2);
			int begin = 0;
			end2 = 0;
			Vector temp = new Vector();
			// The @a value is a comma list of id&count pairs: "5&2,9&1" gives ids [5, 9] and
			// counts [2, 1]. Every pair needs a '&', or substring is given -1 and throws; a
			// trailing comma leaves an empty last pair, which fails the same way.
			while ((end2 = ids.indexOf(",", begin)) != -1) {
				String item = ids.substring(begin, end2);
				pos2 = item.indexOf("&", 0);
				String _id = item.substring(0, pos2);
				String count = item.substring(pos2 + 1, item.length());
				temp.addElement(new int[] {
						Integer.parseInt(_id), Integer.parseInt(count)
				});

				begin = end2 + 1;
			}
			String item = ids.substring(begin, ids.length());
			pos2 = item.indexOf("&", 0);
			String _id = item.substring(0, pos2);
			String count = item.substring(pos2 + 1, item.length());
			temp.addElement(new int[] {
					Integer.parseInt(_id), Integer.parseInt(count)
			});
			int size = temp.size();
			int[] itemids = new int[size];
			int[] itemcounts = new int[size];
			for (int i = 0; i < size; i++) {
				int[] t = (int[]) temp.elementAt(i);
				itemids[i] = t[0];
				itemcounts[i] = t[1];
			}
			// The two trailing zeros stand where IS_HAVE_DIF_ITEM passes its @yes and @no values.
			ret = new Element(80, itemids, itemcounts, 0, 0);
		} else if (eidStr.equals("IS_HAVE_DIF_ITEM")) {
			pos2 = eid.indexOf("=", eid.indexOf("@a", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String ids = eid.substring(pos2 + 1, end2);
			pos2 = eid.indexOf("=", eid.indexOf("@yes", 0));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String yess = eid.substring(pos2 + 1, end2);
			pos2 = eid.indexOf("=", eid.indexOf("@no", 0));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String nos = eid.substring(pos2 + 1, end2);

			int begin = 0;
			end2 = 0;
			Vector temp = new Vector();
			while ((end2 = ids.indexOf(",", begin)) != -1) {
				String item = ids.substring(begin, end2);
				pos2 = item.indexOf("&", 0);
				String _id = item.substring(0, pos2);
				String count = item.substring(pos2 + 1, item.length());
				temp.addElement(new int[] {
						Integer.parseInt(_id), Integer.parseInt(count)
				});

				begin = end2 + 1;
			}
			String item = ids.substring(begin, ids.length());
			pos2 = item.indexOf("&", 0);
			String _id = item.substring(0, pos2);
			String count = item.substring(pos2 + 1, item.length());
			temp.addElement(new int[] {
					Integer.parseInt(_id), Integer.parseInt(count)
			});
			int size = temp.size();
			int[] itemids = new int[size];
			int[] itemcounts = new int[size];
			for (int i = 0; i < size; i++) {
				int[] t = (int[]) temp.elementAt(i);
				itemids[i] = t[0];
				itemcounts[i] = t[1];
			}

			// Uses the same id&count list format as DEL_DIF_ITEM, with the @yes and @no ints
			// added.
			ret = new Element(79, itemids, itemcounts, Integer.parseInt(yess), Integer.parseInt(nos));
		} else if (eidStr.equals("IS_HAVE_COUNT_ITEM")) {
			pos2 = eid.indexOf("=", eid.indexOf("@a", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String id = eid.substring(pos2 + 1, end2);

			// @count must be followed by '|', since no end-of-piece fallback is applied here.
			pos2 = eid.indexOf("=", eid.indexOf("@count", 0));
			end2 = eid.indexOf("|", pos2);
			String count = eid.substring(pos2 + 1, end2);

			pos2 = eid.indexOf("=", eid.indexOf("@yes", 0));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String yess = eid.substring(pos2 + 1, end2);
			pos2 = eid.indexOf("=", eid.indexOf("@no", 0));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String nos = eid.substring(pos2 + 1, end2);
			ret = new Element(76, Integer.parseInt(id), Integer
					.parseInt(count), Integer.parseInt(yess), Integer.parseInt(nos));
		} else if (eidStr.equals("IS_HAVE_ITEM")) {
			pos2 = eid.indexOf("=", eid.indexOf("@a", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String id = eid.substring(pos2 + 1, end2);
			pos2 = eid.indexOf("=", eid.indexOf("@yes", 0));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String yess = eid.substring(pos2 + 1, end2);
			pos2 = eid.indexOf("=", eid.indexOf("@no", 0));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String nos = eid.substring(pos2 + 1, end2);
			ret = new Element(54, Integer.parseInt(id), Integer.parseInt(yess), Integer.parseInt(nos));
		} else if (eidStr.equals("IS_HAVE_MONSTER")) {
			pos2 = eid.indexOf("=", eid.indexOf("@a", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String id = eid.substring(pos2 + 1, end2);
			pos2 = eid.indexOf("=", eid.indexOf("@yes", 0));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String yess = eid.substring(pos2 + 1, end2);
			pos2 = eid.indexOf("=", eid.indexOf("@no", 0));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String nos = eid.substring(pos2 + 1, end2);
			ret = new Element(42, Integer.parseInt(id), Integer.parseInt(yess), Integer.parseInt(nos));
		} else if (eidStr.equals("LOSE_ITEM")) {
			pos2 = eid.indexOf("=", eid.indexOf("@a", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String id = eid.substring(pos2 + 1, end2);
			ret = new Element(55, Integer.parseInt(id));
		} else if (eidStr.equals("LOSE_MONSTER")) {
			pos2 = eid.indexOf("=", eid.indexOf("@a", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String id = eid.substring(pos2 + 1, end2);
			ret = new Element(43, Integer.parseInt(id));
		} else if (eidStr.equals("REINIT_SENCE_EVENT")) {
			pos2 = eid.indexOf("=", eid.indexOf("@a", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String id = eid.substring(pos2 + 1, end2);
			ret = new Element(41, Integer.parseInt(id));
		} else if (eidStr.equals("ALL_ALIVE_EVENT")) {
			ret = new Slot(40);
		} else if (eidStr.equals("FINISH_TASK_EVENT")) {
			pos2 = eid.indexOf("=", eid.indexOf("@a", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String id = eid.substring(pos2 + 1, end2);
			ret = new Element(44, Integer.parseInt(id));
		} else if (eidStr.equals("LOSE_MONEY")) {
			pos2 = eid.indexOf("=", eid.indexOf("@a", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String id = eid.substring(pos2 + 1, end2);
			ret = new Element(48, Integer.parseInt(id));
		} else if (eidStr.equals("DEL_ALL_MONSTER_EVENT")) {
			ret = new Slot(49);
		} else if (eidStr.equals("GAME_START")) {
			ret = new Slot(51);
		} else if (eidStr.equals("DEL_TASK_EVENT")) {
			pos2 = eid.indexOf("=", eid.indexOf("@a", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String id = eid.substring(pos2 + 1, end2);
			ret = new Element(45, Integer.parseInt(id));
		} else if (eidStr.equals("GOTO_STATE_EVENT")) {
			pos2 = eid.indexOf("=", eid.indexOf("@a", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String id = eid.substring(pos2 + 1, end2);
			ret = new Element(39, Integer.parseInt(id));
		} else if (eidStr.equals("GET_MONEY_EVENT")) {
			pos2 = eid.indexOf("=", eid.indexOf("@money", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String money = eid.substring(pos2 + 1, end2);
			ret = new Element(31, Integer.parseInt(money));
		} else if (eidStr.equals("GET_MONSTER_EVENT")) {
			// The values are only read through; no event is created
			pos2 = eid.indexOf("=", eid.indexOf("@level", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			eid.substring(pos2 + 1, end2);

			pos2 = eid.indexOf("=", eid.indexOf("@mID", 0));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String mID = eid.substring(pos2 + 1, end2);
			Integer.parseInt(mID);

			pos2 = eid.indexOf("=", eid.indexOf("|@magic=", end2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String magics = eid.substring(pos2 + 1, end2);

			pos2 = eid.indexOf("=", eid.indexOf("|@attackID=", end2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}

			if ((magics != null) && (!magics.equals(""))) {
				int j = 0;
				int next = 0;
				Vector temp = new Vector();
				while ((next = magics.indexOf("&", j)) != -1) {
					temp.addElement(magics.substring(j, next));
					j = next + 1;
				}
				temp.addElement(magics.substring(j, magics.length()));
				int count = temp.size();

				int[] tid = new int[count];
				for (int i = 0; i < count; i++) {
					tid[i] = Integer.parseInt((String) temp.elementAt(i));
				}
			}

			String attackID = eid.substring(pos2 + 1, end2);
			if ((attackID != null) && (!attackID.equals(""))) {
				Integer.parseInt(attackID);
			}
		
		} else if (eidStr.equals("GET_ITEM_EVENT")) {
			pos2 = eid.indexOf("@type", 0);
			String id = "";
			// The "@type/@level" form names no item: it is only read through and, as with
			// GET_MONSTER_EVENT, no event is created.
			if (pos2 != -1) {
				pos2 = eid.indexOf("=", pos2);
				end2 = eid.indexOf("|", pos2);
				if (end2 == -1) {
					end2 = eid.length();
				}
				int type = Integer.parseInt(eid.substring(pos2 + 1, end2));

				pos2 = eid.indexOf("=", eid.indexOf("@level=", 0));
				end2 = eid.indexOf("|", pos2);
				if (end2 == -1) {
					end2 = eid.length();
				}
				int levelIndex = Integer.parseInt(eid.substring(pos2 + 1,
						end2));
			} else {
				// Without @type, @itemID names the item, and Element(20, id) is built.
				pos2 = eid.indexOf("=", eid.indexOf("@itemID", pos2));
				end2 = eid.indexOf("|", pos2);
				if (end2 == -1) {
					end2 = eid.length();
				}
				id = eid.substring(pos2 + 1, end2);
				ret = new Element(20, Integer.parseInt(id));
			}
		} else if (eidStr.equals("BLACKSCREEN_EVENT")) {
			// pos2 is still 0 here, so the text is everything after the first '=' in the piece.
			pos2 = eid.indexOf("=", pos2);
			end2 = eid.length();
			String txt = eid.substring(pos2 + 1, end2);
			ret = new TextEvent(56, txt, null);
		} else if (eidStr.equals("GET_TASK_EVENT")) {
			pos2 = eid.indexOf("=", eid.indexOf("@a", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String id = eid.substring(pos2 + 1, end2);
			ret = new Element(21, Integer.parseInt(id));
		} else if (eidStr.equals("SET_MAN_POS_EVENT")) {
			pos2 = eid.indexOf("=", eid.indexOf("@mID", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String mID = eid.substring(pos2 + 1, end2);

			// A role id that is not found gives a null character. @x and @y must each be followed
			// by '|'.
			Sequence character = findMapObject(Integer.parseInt(mID),
					16);

			pos2 = eid.indexOf("=", eid.indexOf("@x", 0));
			end2 = eid.indexOf("|", pos2);
			String x = eid.substring(pos2 + 1, end2);
			int x_ = Integer.parseInt(x);

			pos2 = eid.indexOf("=", eid.indexOf("@y", 0));
			end2 = eid.indexOf("|", pos2);
			String y = eid.substring(pos2 + 1, end2);
			int y_ = Integer.parseInt(y);

			pos2 = eid.indexOf("=", eid.indexOf("@dir", 0));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String dir = eid.substring(pos2 + 1, end2);
			int direction = -1;
			if (dir.equals("up"))
				direction = 0;
			else if (dir.equals("down"))
				direction = 2;
			else if (dir.equals("left"))
				direction = -1;
			else if (dir.equals("right"))
				direction = 1;
			// Coordinates are tile-snapped; an unknown direction gives -1, as in MAN_TURN_EVENT.
			ret = new Element(22, direction, GameScreen
					.snapToTileX(x_), GameScreen.snapToTileY(y_), character);
		} else if (eidStr.equals("MAP_GOTO_EVENT")) {
			ret = new Slot(24);
		} else if (eidStr.equals("LOST_ITEM_EVENT")) {
			pos2 = eid.indexOf("=", eid.indexOf("@itemID", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String itemID = eid.substring(pos2 + 1, end2);
			ret = new Element(25, Integer.parseInt(itemID));
		} else if (eidStr.equals("LOST_ITEM_ALL_EVENT")) {
			pos2 = eid.indexOf("=", eid.indexOf("@itemID", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String id = eid.substring(pos2 + 1, end2);
			ret = new Element(30, Integer.parseInt(id));
		} else if (eidStr.equals("ALL_FINISH_TASK_EVENT")) {
			pos2 = eid.indexOf("=", eid.indexOf("@a", pos2));
			end2 = eid.indexOf("|", pos2);
			if (end2 == -1) {
				end2 = eid.length();
			}
			String id = eid.substring(pos2 + 1, end2);
			ret = new Element(26, Integer.parseInt(id));
		} else if (eidStr.equals("RE_INIT_DATA")) {
			ret = new Slot(58);
		} else if (eidStr.equals("GAME_OVER_EVENT")) {
			ret = new Slot(34);
		} else if (eidStr.equals("SEL_EVENT")) {
			// The @mid and @t values end at the next "|@", so neither can be the last tag. A @t of
			// 0, or no @t at all, looks the target up among roles; any other value looks among
			// areas. @hint must be followed by '|'.
			pos2 = eid.indexOf("=", eid.indexOf("@mid", pos2));
			end2 = eid.indexOf("|@", pos2);
			String mid = eid.substring(pos2 + 1, end2);
			int targetId = Integer.parseInt(mid);
			pos2 = eid.indexOf("@t", 0);

			int type = 0;
			if (pos2 != -1) {
				pos2 = eid.indexOf("=", pos2);
				end2 = eid.indexOf("|@", pos2);
				String temp = eid.substring(pos2 + 1, end2);
				type = Integer.parseInt(temp);
			}
			Sequence target = null;
			if (type == 0) {
				target = findMapObject(targetId, 16);
			} else {
				target = findMapObject(targetId, 50);
			}

			pos2 = eid.indexOf("=", eid.indexOf("@hint", 0));
			end2 = eid.indexOf("|", pos2);
			String hint = eid.substring(pos2 + 1, end2);

			Vector temp = new Vector();

			// Every @sel tag adds an option and every @ans tag adds an int answer, both in script
			// order. Values end at "|@", so an option may contain a '|' that is not followed by
			// '@'. "@sel=Yes|@sel=No|@ans=2|@ans=3" gives options ["Yes","No"] and ans [2, 3].
			pos2 = eid.indexOf("@sel", 0);
			while (pos2 != -1) {
				pos2 = eid.indexOf("=", pos2);
				end2 = eid.indexOf("|@", pos2);
				if (end2 == -1) {
					end2 = eid.length();
				}
				String sel = eid.substring(pos2 + 1, end2);
				temp.addElement(sel);

				pos2 = eid.indexOf("@sel", pos2);
			}
			String[] options = new String[temp.size()];
			temp.copyInto(options);

			temp = new Vector();
			pos2 = eid.indexOf("@ans", 0);
			while (pos2 != -1) {
				pos2 = eid.indexOf("=", pos2);
				end2 = eid.indexOf("|@", pos2);
				if (end2 == -1) {
					end2 = eid.length();
				}
				String ansT = eid.substring(pos2 + 1, end2);
				temp.addElement(ansT);

				pos2 = eid.indexOf("@ans", pos2);
			}
			int[] ans = new int[temp.size()];
			int count = temp.size();
			for (int p = 0; p < count; p++) {
				ans[p] = Integer.parseInt((String) temp.elementAt(p));
			}

			ret = new ChoiceEvent(12, hint, options, target, ans);
		}
		return ret;
	}

	/**
	 * Wraps one event, or each event of an array in order, in a new vector appended to ret. The
	 * single event is used only when es is null. A null e together with a null es reaches
	 * es.length and throws, but parseEventList never passes that pair.
	 */
	private static void addEventGroup(Slot e, Slot[] es, Vector ret) {
		Vector group = new Vector();
		if ((e != null) && (es == null))
			group.addElement(e);
		else {
			for (int i = 0; i < es.length; i++)
				group.addElement(es[i]);
		}
		ret.addElement(group);
	}

	private void parseEventList(String str, Vector ret, Sequence owner) {
		Slot e = null;
		int key = 0;
		int key2 = 0;

		key = str.indexOf("@eid", key);
		Vector eventList = new Vector();
		while (key != -1) {
			// Searching from key + 1 skips the "@eid" just found, and the last piece runs to the
			// end of the line.
			key2 = str.indexOf("@eid", key + 1);
			String event = null;
			if (key2 == -1) {
				event = str.substring(key, str.length());
			} else {
				event = str.substring(key, key2);
			}

			e = parseEvent(event, owner);
			if (e != null) {
				eventList.addElement(e);
			}
			if (key2 == -1)
				break;
			key = key2;
		}

		int count = eventList.size();
		if (count == 1) {
			addEventGroup((Slot) eventList.elementAt(0), null, ret);
		} else if (count > 1) {
			Slot[] eventArray = new Slot[count];
			eventList.copyInto(eventArray);
			addEventGroup(null, eventArray, ret);
		}
	}
}
