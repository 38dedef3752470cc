import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * A save is one record of length-prefixed blocks in a fixed order. First comes the game state,
 * then the items2 count block and one block per task, then the entries count block and its task
 * blocks. Loading must call loadGame, then loadTasks(true), then loadTasks(false).
 */
public final class GameSaveStore {

	GameScreen game;
	GameCanvas context;
	ByteArrayInputStream byteIn;
	DataInputStream dataIn;
	private Vector pending; // entries appended by writers, concatenated then written
	private boolean verbose; // controls addProgress tick calls

	public GameSaveStore(GameScreen s, GameCanvas c) {
		super();
		this.byteIn = null;
		this.dataIn = null;
		this.pending = null;
		this.verbose = false;
		this.game = s;
		this.context = c;
	}

	/**
	 * Reads the state block at dataIn's current position. Any exception ends loading silently and
	 * leaves the fields partly filled.
	 */
	final void loadGame() {
		try {
			byte[] b;

			b = new byte[dataIn.readInt()];

			int addProgress = 3;// 完成总需要记录
			game.addProgress(addProgress, false);

			dataIn.read(b);

			addProgress = 1;// 完成总需要记录
			game.addProgress(addProgress, false);
			ByteArrayInputStream stateIn = new ByteArrayInputStream(b);
			DataInputStream stateData = new DataInputStream(stateIn);

			addProgress = 3;// 完成总需要记录
			game.addProgress(addProgress, false);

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

			game.boxB = stateData.readInt();
			game.boxC = stateData.readInt();
			game.expToNext = stateData.readInt();
			game.exp = stateData.readInt();
			game.attackPower = stateData.readInt();
			game.frame = stateData.readInt();
			game.paused2 = stateData.readBoolean();
			game.parentScreenId = stateData.readInt();
			game.gameState = stateData.readInt();
			game.stage = stateData.readInt();
			game.timestamp = stateData.readLong();
			game.level = stateData.readInt();

			game.speedMove = stateData.readBoolean();
			game.hardMode = stateData.readBoolean();
			// levelFinished must already have the length it had when saved.
			for (int i = 0; i < game.levelFinished.length; i++) {
				game.levelFinished[i] = stateData.readBoolean();
			}
			game.busy3 = stateData.readBoolean();
			game.levelId = stateData.readInt();

			// Skips the layer count that saving writes.
			stateData.readInt();

			addProgress = 3;// 完成总需要记录
			game.addProgress(addProgress, false);

			game.counter = stateData.readInt();
			// Saved snapped to the tile grid (snapToTileX/Y) and restored as read.
			game.cameraX2 = stateData.readInt();
			game.cameraY2 = stateData.readInt();

			addProgress = 3;// 完成总需要记录
			game.addProgress(addProgress, false);
			game.player.direction = stateData.readInt();

			addProgress = 3;// 完成总需要记录
			game.addProgress(addProgress, false);
			game.completedTasks = stateData.readUTF();
			int i = stateData.readInt();
			// Appends to the existing lists without clearing them.
			for (int j = 0; j < i; j++)
				game.completedIds.addElement(stateData.readUTF());

			i = stateData.readInt();
			for (int j = 0; j < i; j++)
				game.completedPositions.addElement(stateData.readUTF());

			addProgress = 3;// 完成总需要记录
			game.addProgress(addProgress, false);
			i = stateData.readInt();
			for (int j = 0; j < i; j++) {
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
	 * The first block holds only the task count. bType true fills items2, and false fills entries.
	 */
	final void loadTasks(boolean bType) {
		try {
			byte[] b1 = null;

			b1 = new byte[dataIn.readInt()];
			dataIn.read(b1);
			ByteArrayInputStream countIn = new ByteArrayInputStream(b1);
			DataInputStream countData = new DataInputStream(countIn);
			int number = countData.readInt();
			countIn.close();
			countData.close();
			for (int i = 0; i < number; i++) {// 从物理存档生成数据存档
				int addProgress1 = 1;// 完成总需要记录
				game.addProgress(addProgress1, false);

				b1 = new byte[dataIn.readInt()];
				dataIn.read(b1);
				TaskTable entry = readTask(b1);
				if (bType) {
					game.items2.addElement(entry);
				} else {
					game.entries.addElement(entry);
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Returns null for a malformed block, and the caller adds that null as it is.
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

	final void saveGame(boolean bType) {
		try {
			// The stats are zeroed before writing. Each write(int) below keeps only the low 8
			// bits, so the score record is four bytes.
			context.savedStat0 = 0;
			context.savedStat1 = 0;
			context.savedStat2 = 0;
			context.savedStat3 = 0;
			this.verbose = bType;
			// The store is deleted and recreated, so it only ever holds this single record. On the
			// first save there is no store to delete yet.
			try {
				RecordStore.deleteRecordStore(new StringBuffer().append(GameCanvas.gameName)
						.append("Game").toString());
			} catch (RecordStoreNotFoundException e) {
			}
			RecordStore rms = RecordStore.openRecordStore(
					new StringBuffer().append(GameCanvas.gameName).append("Game")
							.toString(), true);
			pending = new Vector();
			int addProgress = 3;// 完成总需要记录
			if (bType)
				game.addProgress(addProgress, false);

			writeGameState();
			writeTasks(true);
			writeTasks(false);
			int entryCount = 5;
			if (bType)
				game.addProgress(entryCount, false);
			// The count is taken after all three writers have appended their blocks.
			entryCount = pending.size();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			int tickStep = 5;
			if (bType)
				game.addProgress(tickStep, false);
			// Each block is prefixed with its length. For example, a 6-byte task block takes 4 + 6
			// = 10 bytes.
			for (int i = 0; i < entryCount; i++) {// 将若干个小存档链接成一个大存档
				byte[] entryBytes = (byte[]) pending.elementAt(i);
				dos.writeInt(entryBytes.length);
				dos.write(entryBytes);
			}
			tickStep = 5;
			if (bType)
				game.addProgress(tickStep, false);
			pending.removeAllElements();
			byte[] buffer = bos.toByteArray();
			if (bType)
				game.addProgress(5, true);
			rms.addRecord(buffer, 0, buffer.length);
			dos.close();
			bos.close();
			rms.closeRecordStore();

			// score record: one byte per stat
			RecordStore.deleteRecordStore(new StringBuffer()
					.append("score").append(GameCanvas.gameName).toString());
			RecordStore rms1 = RecordStore.openRecordStore(
					new StringBuffer().append("score").append(GameCanvas.gameName)
							.toString(), true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos2 = new DataOutputStream(baos);
			dos2.write(context.savedStat0);
			dos2.write(context.savedStat1);
			dos2.write(context.savedStat2);
			dos2.write(context.savedStat3);

			byte[] buffer2 = baos.toByteArray();
			rms1.addRecord(buffer2, 0, buffer2.length);
			dos2.close();
			baos.close();
			rms1.closeRecordStore();
		} catch (Exception e) {
		}

	}

	/**
	 * r selects items2 (true) or entries (false). A null table writes a count of 0, so the reader
	 * loads no tasks.
	 */
	private void writeTasks(boolean r) {
		try {
			Vector pTable = null;// 主表
			if (r) {
				pTable = game.items2;
			} else {
				pTable = game.entries;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			if (pTable == null) {
				dos.writeInt(0);
				byte[] buffer = bos.toByteArray();
				pending.addElement(buffer);
				bos.close();
				dos.close();
				return;
			}
			int n = pTable.size();
			dos.writeInt(n);// 缓存任务数量
			byte[] b = bos.toByteArray();
			pending.addElement(b);
			bos.close();
			dos.close();
			for (int i = 0; i < n; i++) {
				if (verbose)
					game.addProgress(1, false);
				TaskTable pmap = (TaskTable) pTable.elementAt(i);
				try {
					ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
					DataOutputStream dos2 = new DataOutputStream(bos2);
					// A task block is 6 bytes: an int id followed by two booleans, matching
					// readTask.
					dos2.writeInt(pmap.id);
					dos2.writeBoolean(pmap.locked);
					dos2.writeBoolean(pmap.hidden);
					dos2.flush();
					byte[] bs = bos2.toByteArray();
					bos2.close();
					dos2.close();
					pending.addElement(bs);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The field order must mirror loadGame exactly, since nothing in the block is labelled.
	 */
	private void writeGameState() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos3 = new DataOutputStream(baos);
			if (verbose)
				game.addProgress(1, false);
			for (int i = 0; i < game.finishedTask.length; i++) {
				dos3.writeInt(game.finishedTask[i]);
			}
			for (int i = 0; i < game.mapScripts.length; i++) {
				dos3.writeBoolean(game.mapScripts[i]);
			}
			dos3.writeInt(game.boxB);
			dos3.writeInt(game.boxC);
			dos3.writeInt(game.expToNext);
			dos3.writeInt(game.exp);
			dos3.writeInt(game.attackPower);
			dos3.writeInt(game.frame);
			dos3.writeBoolean(game.paused2);
			dos3.writeInt(game.parentScreenId);
			dos3.writeInt(game.gameState);
			dos3.writeInt(game.stage);
			// The money: GET_MONEY_EVENT and LOSE_MONEY change timestamp, and IS_HAVE_ENOUGH_MONEY
			// compares it.
			dos3.writeLong(game.timestamp);
			dos3.writeInt(game.level);
			dos3.writeBoolean(game.speedMove);
			dos3.writeBoolean(game.hardMode);
			for (int i = 0; i < game.levelFinished.length; i++) {
				dos3.writeBoolean(game.levelFinished[i]);
			}
			dos3.writeBoolean(game.busy3);
			dos3.writeInt(game.levelId);
			// loadGame reads this count and discards it.
			dos3.writeInt(game.items.size());
			if (verbose)
				game.addProgress(1, false);

			dos3.writeInt(game.counter);
			dos3.writeInt(GameScreen.snapToTileX(game.cameraX2));
			dos3.writeInt(GameScreen.snapToTileY(game.cameraY2));

			if (verbose)
				game.addProgress(1, false);
			dos3.writeInt(game.player.direction);
			if (verbose)
				game.addProgress(1, false);

			dos3.writeUTF(game.completedTasks);
			int nCount = game.completedIds.size();
			dos3.writeInt(nCount);
			for (int i = 0; i < nCount; i++) {
				dos3.writeUTF((String) game.completedIds.elementAt(i));
			}
			nCount = game.completedPositions.size();
			dos3.writeInt(nCount);
			for (int i = 0; i < nCount; i++) {
				dos3.writeUTF((String) game.completedPositions.elementAt(i));
			}
			if (verbose)
				game.addProgress(1, false);
			nCount = game.doneTasks.size();
			dos3.writeInt(nCount);
			for (int i = 0; i < nCount; i++) {
				dos3.writeUTF((String) game.doneTasks.elementAt(i));
			}
			if (verbose)
				game.addProgress(1, false);
			byte[] buffer = baos.toByteArray();
			baos.close();
			dos3.close();
			pending.addElement(buffer);
		} catch (Exception e) {
		}
	}

}
