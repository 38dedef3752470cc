/*
 * Saves the game's progress as one RecordStore record and reads it back into the GameScreen
 * fields. saveGame gathers byte blocks in pending through writeGameState and writeTasks, joins
 * them as length-prefixed chunks into a single record, and then rewrites a separate four-byte
 * score record. The load methods read that record in sequence from dataIn. This class never
 * assigns dataIn, so a caller must open it at the start of the save record before loading. If it
 * does not, the NullPointerException is caught and nothing loads. Every method catches its own
 * exceptions, so a bad read stops partway and leaves the fields loaded up to that point.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * A save is one record of length-prefixed blocks in a fixed order. First comes the game state,
 * then the taskList count block and one block per task, then the entries count block and its task
 * blocks. Loading must call loadGame, then loadTasks(true), then loadTasks(false).
 */
public final class GameSaveStore {

	GameScreen game;
	GameCanvas context;
	ByteArrayInputStream byteIn;
	/**
	 * Shared, sequential source for loadGame and loadTasks. Each call consumes its own blocks and
	 * leaves the stream at the next one, so the calls must be made in write order.
	 */
	DataInputStream dataIn;
	private Vector pending; // entries appended by writers, concatenated then written
	private boolean verbose; // controls addProgress tick calls

	public GameSaveStore(GameScreen game, GameCanvas context) {
		super();
		this.byteIn = null;
		this.dataIn = null;
		this.pending = null;
		this.verbose = false;
		this.game = game;
		this.context = context;
	}

	/**
	 * Reads one length-prefixed block and decodes the state in exactly the order writeGameState
	 * wrote it. One field out of order or of the wrong type shifts every value after it.
	 */
	final void loadGame() {
		try {
			byte[] block;

			// The int prefix that saveGame wrote before each block sets the buffer size.
			block = new byte[dataIn.readInt()];

			int addProgress = 3;// 完成总需要记录
			// Progress ticks in loadGame total 3+1+3+3+3+3+3+3 = 22 over eight calls.
			game.addProgress(addProgress, false);

			dataIn.read(block);

			addProgress = 1;// 完成总需要记录
			game.addProgress(addProgress, false);
			// Decoding from a copy of just this block means an overlong read ends in EOFException
			// rather than eating into the next block.
			ByteArrayInputStream stateIn = new ByteArrayInputStream(block);
			DataInputStream stateData = new DataInputStream(stateIn);

			addProgress = 3;// 完成总需要记录
			game.addProgress(addProgress, false);

			// Always recreated with 4 slots. The writer loops over finishedTask.length, so the
			// save lines up only if that length was 4 when written.
			game.finishedTask = new int[4];
			for (int i = 0; i < 4; i++) {
				game.finishedTask[i] = stateData.readInt();
			}

			// Sized from WorldMap.ACTIVE.length, while saving writes mapScripts.length entries.
			// The two must match or every later field shifts.
			game.mapScripts = new boolean[WorldMap.ACTIVE.length];
			for (int i = 0; i < game.mapScripts.length; i++) {
				game.mapScripts[i] = stateData.readBoolean();

			}

			// Fixed-width fields follow in write order: 4 bytes per int, 1 per boolean, and money
			// as an 8-byte long.
			game.hp = stateData.readInt();
			game.maxHp = stateData.readInt();
			game.expToNext = stateData.readInt();
			game.exp = stateData.readInt();
			game.attackPower = stateData.readInt();
			game.frame = stateData.readInt();
			game.musicOn = stateData.readBoolean();
			game.parentScreenId = stateData.readInt();
			game.gameState = stateData.readInt();
			game.stage = stateData.readInt();
			game.money = stateData.readLong();
			game.level = stateData.readInt();

			game.speedMove = stateData.readBoolean();
			game.hardMode = stateData.readBoolean();
			// levelFinished must already have the length it had when saved.
			for (int i = 0; i < game.levelFinished.length; i++) {
				game.levelFinished[i] = stateData.readBoolean();
			}
			game.busy3 = stateData.readBoolean();
			game.levelId = stateData.readInt();

			// Skips the items count that writeGameState stores, so game.items keeps whatever it
			// held before the load.
			stateData.readInt();

			addProgress = 3;// 完成总需要记录
			game.addProgress(addProgress, false);

			game.currentPlace = stateData.readInt();
			// Saved snapped to the tile grid (snapToTileX/Y) and restored as read.
			game.heroX = stateData.readInt();
			game.heroY = stateData.readInt();

			addProgress = 3;// 完成总需要记录
			game.addProgress(addProgress, false);
			game.player.direction = stateData.readInt();

			addProgress = 3;// 完成总需要记录
			game.addProgress(addProgress, false);
			// readUTF reads a 2-byte length and then modified UTF-8, which matches writeUTF on the
			// save side.
			game.completedTasks = stateData.readUTF();
			// Each list is a count followed by that many strings. Strings are appended, so a list
			// that already holds elements at load time keeps them and grows.
			int count = stateData.readInt();
			for (int j = 0; j < count; j++)
				game.completedIds.addElement(stateData.readUTF());

			count = stateData.readInt();
			for (int j = 0; j < count; j++)
				game.completedPositions.addElement(stateData.readUTF());

			addProgress = 3;// 完成总需要记录
			game.addProgress(addProgress, false);
			count = stateData.readInt();
			for (int j = 0; j < count; j++) {
				game.doneTasks.addElement(stateData.readUTF());
			}
			addProgress = 3;// 完成总需要记录
			game.addProgress(addProgress, false);
			stateIn.close();
			stateData.close();

		} catch (Exception e) {
		}

	}

	/**
	 * The first block holds only the task count. firstList true fills taskList, and false fills entries.
	 */
	final void loadTasks(boolean firstList) {
		try {
			byte[] block = null;

			block = new byte[dataIn.readInt()];
			dataIn.read(block);
			ByteArrayInputStream countIn = new ByteArrayInputStream(block);
			DataInputStream countData = new DataInputStream(countIn);
			int count = countData.readInt();
			countIn.close();
			countData.close();
			// Adds one progress tick per task. A count of 0 reads no more blocks and leaves dataIn
			// at the next list's count block.
			for (int i = 0; i < count; i++) {// 从物理存档生成数据存档
				int addProgress = 1;// 完成总需要记录
				game.addProgress(addProgress, false);

				block = new byte[dataIn.readInt()];
				dataIn.read(block);
				// readTask returns null for a malformed block, and that null is still added to the
				// chosen list.
				TaskTable entry = readTask(block);
				if (firstList) {
					game.taskList.addElement(entry);
				} else {
					game.entries.addElement(entry);
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Decodes a 6-byte block (4-byte id, locked, hidden) into a new TaskTable. The flags are set
	 * after construction because the constructor resets them to false.
	 */
	private TaskTable readTask(byte[] buffer) {
		TaskTable task;
		try {
			ByteArrayInputStream taskIn = new ByteArrayInputStream(buffer);
			DataInputStream taskData = new DataInputStream(taskIn);
			int id = taskData.readInt();
			boolean isLocked = taskData.readBoolean();
			boolean isHidden = taskData.readBoolean();
			task = new TaskTable(game, id);
			task.locked = isLocked;
			task.hidden = isHidden;
			taskIn.close();
			taskData.close();
			return task;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Zeroes the four context stats, rebuilds the game record from the pending blocks, then
	 * rewrites the score record from those stats.
	 */
	final void saveGame(boolean showProgress) {
		try {
			// These stats are reset to 0 here and are written further down as the four bytes of
			// the score record.
			context.savedStat0 = 0;
			context.savedStat1 = 0;
			context.savedStat2 = 0;
			context.savedStat3 = 0;
			// verbose lets writeGameState and writeTasks add progress ticks only when showProgress
			// is set.
			this.verbose = showProgress;
			// The store is deleted and recreated, so it only ever holds this single record. On the
			// first save there is no store to delete yet.
			try {
				RecordStore.deleteRecordStore(new StringBuffer().append(GameCanvas.gameName)
						.append("Game").toString());
			} catch (RecordStoreNotFoundException e) {
			}
			// Passing true creates the store. After the delete above it is always missing, because
			// any other delete failure has already jumped to the outer catch.
			RecordStore rms = RecordStore.openRecordStore(
					new StringBuffer().append(GameCanvas.gameName).append("Game")
							.toString(), true);
			// Blocks land here in order: state, taskList count, taskList tasks, entries count,
			// entries tasks.
			pending = new Vector();
			int addProgress = 3;// 完成总需要记录
			if (showProgress)
				game.addProgress(addProgress, false);

			writeGameState();
			writeTasks(true);
			writeTasks(false);
			// entryCount first carries the progress step 5 and is then reused for the number of
			// blocks.
			int entryCount = 5;
			if (showProgress)
				game.addProgress(entryCount, false);
			entryCount = pending.size();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			int tickStep = 5;
			if (showProgress)
				game.addProgress(tickStep, false);
			// Each block is written as a 4-byte length plus its bytes. For example, a taskList
			// with 2 tasks gives blocks of 4, 6 and 6 bytes, written as 8+10+10 = 28 bytes.
			for (int i = 0; i < entryCount; i++) {// 将若干个小存档链接成一个大存档
				byte[] entryBytes = (byte[]) pending.elementAt(i);
				dos.writeInt(entryBytes.length);
				dos.write(entryBytes);
			}
			tickStep = 5;
			if (showProgress)
				game.addProgress(tickStep, false);
			pending.removeAllElements();
			byte[] buffer = bos.toByteArray();
			// This last tick passes true, while every earlier tick passes false.
			if (showProgress)
				game.addProgress(5, true);
			// The store was just recreated, so this record is its only one.
			rms.addRecord(buffer, 0, buffer.length);
			dos.close();
			bos.close();
			rms.closeRecordStore();

			// score record: one byte per stat
			RecordStore.deleteRecordStore(new StringBuffer()
					.append("score").append(GameCanvas.gameName).toString());
			RecordStore scoreRms = RecordStore.openRecordStore(
					new StringBuffer().append("score").append(GameCanvas.gameName)
							.toString(), true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream scoreDos = new DataOutputStream(baos);
			// write(int) keeps only the low 8 bits, so each stat is stored modulo 256.
			scoreDos.write(context.savedStat0);
			scoreDos.write(context.savedStat1);
			scoreDos.write(context.savedStat2);
			scoreDos.write(context.savedStat3);

			byte[] scoreBuffer = baos.toByteArray();
			scoreRms.addRecord(scoreBuffer, 0, scoreBuffer.length);
			scoreDos.close();
			baos.close();
			scoreRms.closeRecordStore();
		} catch (Exception e) {
		}

	}

	/**
	 * firstList selects taskList (true) or entries (false). A null table writes a count of 0, so the reader
	 * loads no tasks.
	 */
	private void writeTasks(boolean firstList) {
		try {
			Vector table = null;// 主表
			if (firstList) {
				table = game.taskList;
			} else {
				table = game.entries;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			if (table == null) {
				dos.writeInt(0);
				byte[] buffer = bos.toByteArray();
				pending.addElement(buffer);
				bos.close();
				dos.close();
				return;
			}
			// The count goes in its own block ahead of the tasks so that loadTasks knows how many
			// blocks to read.
			int n = table.size();
			dos.writeInt(n);// 缓存任务数量
			byte[] b = bos.toByteArray();
			pending.addElement(b);
			bos.close();
			dos.close();
			for (int i = 0; i < n; i++) {
				if (verbose)
					game.addProgress(1, false);
				TaskTable task = (TaskTable) table.elementAt(i);
				try {
					ByteArrayOutputStream taskBos = new ByteArrayOutputStream();
					DataOutputStream taskDos = new DataOutputStream(taskBos);
					// Field order here (id, locked, hidden) is the order readTask expects.
					taskDos.writeInt(task.id);
					taskDos.writeBoolean(task.locked);
					taskDos.writeBoolean(task.hidden);
					taskDos.flush();
					byte[] taskBlock = taskBos.toByteArray();
					taskBos.close();
					taskDos.close();
					pending.addElement(taskBlock);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Encodes all state other than tasks into one block. The field order here defines the format
	 * that loadGame must read back.
	 */
	private void writeGameState() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			if (verbose)
				game.addProgress(1, false);
			for (int i = 0; i < game.finishedTask.length; i++) {
				dos.writeInt(game.finishedTask[i]);
			}
			// One boolean per element with no count prefix, so the reader must already know the
			// length.
			for (int i = 0; i < game.mapScripts.length; i++) {
				dos.writeBoolean(game.mapScripts[i]);
			}
			dos.writeInt(game.hp);
			dos.writeInt(game.maxHp);
			dos.writeInt(game.expToNext);
			dos.writeInt(game.exp);
			dos.writeInt(game.attackPower);
			dos.writeInt(game.frame);
			dos.writeBoolean(game.musicOn);
			dos.writeInt(game.parentScreenId);
			dos.writeInt(game.gameState);
			dos.writeInt(game.stage);
			// The money: GET_MONEY_EVENT and LOSE_MONEY change money, and IS_HAVE_ENOUGH_MONEY
			// compares it.
			dos.writeLong(game.money);
			dos.writeInt(game.level);
			dos.writeBoolean(game.speedMove);
			dos.writeBoolean(game.hardMode);
			for (int i = 0; i < game.levelFinished.length; i++) {
				dos.writeBoolean(game.levelFinished[i]);
			}
			dos.writeBoolean(game.busy3);
			dos.writeInt(game.levelId);
			// loadGame reads this count and discards it.
			dos.writeInt(game.items.size());
			if (verbose)
				game.addProgress(1, false);

			dos.writeInt(game.currentPlace);
			dos.writeInt(GameScreen.snapToTileX(game.heroX));
			dos.writeInt(GameScreen.snapToTileY(game.heroY));

			if (verbose)
				game.addProgress(1, false);
			dos.writeInt(game.player.direction);
			if (verbose)
				game.addProgress(1, false);

			// writeUTF throws if the encoded string exceeds 65535 bytes. The catch then drops the
			// whole state block from pending.
			dos.writeUTF(game.completedTasks);
			// Elements are cast to String, so any other element type throws and the block is lost.
			int count = game.completedIds.size();
			dos.writeInt(count);
			for (int i = 0; i < count; i++) {
				dos.writeUTF((String) game.completedIds.elementAt(i));
			}
			count = game.completedPositions.size();
			dos.writeInt(count);
			for (int i = 0; i < count; i++) {
				dos.writeUTF((String) game.completedPositions.elementAt(i));
			}
			if (verbose)
				game.addProgress(1, false);
			count = game.doneTasks.size();
			dos.writeInt(count);
			for (int i = 0; i < count; i++) {
				dos.writeUTF((String) game.doneTasks.elementAt(i));
			}
			if (verbose)
				game.addProgress(1, false);
			byte[] buffer = baos.toByteArray();
			baos.close();
			dos.close();
			// Added only after every field is written, so a failure never leaves a partial block
			// in pending.
			pending.addElement(buffer);
		} catch (Exception e) {
		}
	}

}
