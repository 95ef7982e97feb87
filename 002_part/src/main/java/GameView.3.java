import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameView extends GameCanvas implements Runnable
{
	static final int[] keyCodes = {279, 280, 281, 282, 284, 285, 286, 288, 289, 290, 292, 293, 296, 297, 295, 294};
	static final int[][] lookupTable;
	static final int[][] boostTable;
	static final int carSlotCount;
	static final int[][] pairTable;
	static final int[] valueTable;
	static boolean running;
	static int tick;
	static Graphics graphics;
	static int frameDelta;
	static int difficulty;
	static boolean soundEnabled;
	static byte[] configBytes;
	static int gameMode;
	static int[] statCounters;
	static byte[][] carColorSlots;
	static int[][] enemyStats;
	static int[][] colorOptions;
	static byte[] paletteShift;
	static short[][] carStats;
	static int[] paletteIds;
	static boolean metricUnits;
	static boolean musicOn;
	static int difficulty2;
	static int bestTime;
	static byte[][] badgeIds;
	static int[][] bestScores;
	static int totalScore;
	static int cameraY;
	static int boostMeter;
	static int bonusPoints;
	static int cameraTarget;
	static int accelRate;
	static int alertTimer;
	static int alertDeadline;
	static int dialogChoice;
	static int animX;
	static int bannerTimer;
	static boolean bannerShown;
	static int bannerIndex;
	static int effectQueueHead;
	static int[] effectQueueValues;
	static int[] colOffsets;
	static boolean[] effectQueueFlags;
	static int comboTotal;
	static int clipX;
	static int clipY;
	static Sprite[] uiSprites;
	static int ammo;
	static int boostTimer;
	static boolean boostActive;
	static short[] glyphIndex;
	static short[][] glyphOffsets;
	static int cameraX;
	static int bannerFrame;
	static int mapHeight;
	static boolean engineSoundOn;
	static Vehicle player;
	static boolean engineMuted;
	static Vehicle bullet;
	static Vehicle boss;
	static Vehicle boostVehicle;
	static boolean compactLayout;
	static int endTimer;
	static int startOffset;
	static int finishLine2;
	static boolean bonusArmed;
	static final int[] fontSizes;
	static int lastBoost;
	static int textX;
	static int nitroTimer;
	static final int[] glyphSource;
	public static String playerName2;
	static byte[][] unlockFlags;
	static byte[] carOwned;
	static byte[] carData;
	static byte[][] carStats2;
	static int bestScore2;

	private static boolean loadRecords() throws Exception
	{
		RecordStore recordStore = RecordStore.openRecordStore("Asphalt4", true);
		byte[] byteReady = null;

		// read the first record
		if (recordStore.getNumRecords() > 0)
			byteReady = recordStore.getRecord(1);

		// A record of any other size is treated as missing, and defaults are rebuilt and saved.
		if (byteReady != null && byteReady.length == SaveLayout.RECORD_SIZE)
		{
			// If the first byte is not 1, the record is kept but nothing is read, and the defaults
			// in memory stay.
			if (byteReady[0] == 1)
			{
				difficulty =            byteReady[1];
				metricUnits =          (byteReady[2] != 0);
				musicOn =              (byteReady[3] != 0);
				difficulty2 =                  byteReady[4];
				soundEnabled =         (byteReady[5] != 0);

				// Badge ids fill bytes 6 to 35 in rows of 5.
				for (int i = 0; i < badgeIds.length; i++)
					System.arraycopy(byteReady, 6 + i * 5, badgeIds[i], 0, 5);

				// big-endian ints
				for (int i = 0; i < bestScores.length; i++)
					for (int j = 0; j < bestScores[i].length; j++)
						bestScores[i][j] = (byteReady[36 + (i * bestScores[i].length + j) * 4] & 0xFF) << 24 | (byteReady[36 + (i * bestScores[i].length + j) * 4 + 1] & 0xFF) << 16 | (byteReady[36 + (i * bestScores[i].length + j) * 4 + 2] & 0xFF) << 8 | byteReady[36 + (i * bestScores[i].length + j) * 4 + 3] & 0xFF;

				// Car slots start at 156, so the scores before them fill 120 bytes, that is 30
				// ints.
				for (int i = 0; i < carSlotCount; i++)
					System.arraycopy(byteReady, 156 + i * 9, carColorSlots[i], 0, 9);

				System.arraycopy(byteReady, SaveLayout.CAR_DATA_OFFSET, carData, 0, SaveLayout.CAR_DATA_LENGTH);
				for (int i = 0; i < 9; i++)
					System.arraycopy(byteReady, SaveLayout.CAR_STATS_OFFSET + i * 4, carStats2[i], 0, 4);
				for (int i = 0; i < unlockFlags.length; i++)
					System.arraycopy(byteReady, SaveLayout.UNLOCK_FLAGS_OFFSET + i * unlockFlags[i].length, unlockFlags[i], 0, unlockFlags[i].length);
				System.arraycopy(byteReady, SaveLayout.CAR_OWNED_OFFSET, carOwned, 0, SaveLayout.CAR_OWNED_LENGTH);
				bestScore2 = (byteReady[SaveLayout.BEST_SCORE2_OFFSET] & 0xFF) << 24 | (byteReady[SaveLayout.BEST_SCORE2_OFFSET + 1] & 0xFF) << 16 | (byteReady[SaveLayout.BEST_SCORE2_OFFSET + 2] & 0xFF) << 8 | byteReady[SaveLayout.BEST_SCORE2_OFFSET + 3] & 0xFF;
				totalScore = (byteReady[SaveLayout.TOTAL_SCORE_OFFSET] & 0xFF) << 24 | (byteReady[SaveLayout.TOTAL_SCORE_OFFSET + 1] & 0xFF) << 16 | (byteReady[SaveLayout.TOTAL_SCORE_OFFSET + 2] & 0xFF) << 8 | byteReady[SaveLayout.TOTAL_SCORE_OFFSET + 3] & 0xFF;
				cameraY = (byteReady[SaveLayout.CAMERA_Y_OFFSET] & 0xFF) << 24 | (byteReady[SaveLayout.CAMERA_Y_OFFSET + 1] & 0xFF) << 16 | (byteReady[SaveLayout.CAMERA_Y_OFFSET + 2] & 0xFF) << 8 | byteReady[SaveLayout.CAMERA_Y_OFFSET + 3] & 0xFF;
				bestTime = (byteReady[SaveLayout.BEST_TIME_OFFSET] & 0xFF) << 24 | (byteReady[SaveLayout.BEST_TIME_OFFSET + 1] & 0xFF) << 16 | (byteReady[SaveLayout.BEST_TIME_OFFSET + 2] & 0xFF) << 8 | byteReady[SaveLayout.BEST_TIME_OFFSET + 3] & 0xFF;

				// name is stored as a length byte followed by its bytes
				byte nameLength;
				// The length byte is signed, so a stored name can hold at most 127 bytes.
				byte[] byteReady2 = new byte[nameLength = byteReady[SaveLayout.NAME_OFFSET]];
				System.arraycopy(byteReady, SaveLayout.NAME_OFFSET + 1, byteReady2, 0, nameLength);

				// Decoded with the platform's default encoding.
				playerName2 = new String(byteReady2);
				System.arraycopy(byteReady, SaveLayout.CONFIG_OFFSET, configBytes, 0, 6);
			}

			return true;
		}

		resetRecords();

		// save default values
		saveRecord();
		return false;
	}

	private static void resetRecords() throws Exception
	{
		// Initialize default values
		for (int i = 0; i < badgeIds.length; i++)
		{
			for (int j = 0; j < badgeIds[i].length; j++)
			{
				// -1 marks an empty slot. bestScores needs at least the rows and row lengths of
				// badgeIds.
				badgeIds[i][j] = -1;
				bestScores[i][j] = -1;
			}
		}

		resetProgress();
	}

	static void startRace()
	{
		// compactLayout guards against starting the race twice.
		if (!compactLayout)
		{
			cameraX = player.z;
			compactLayout = true;
			cameraTarget = 0;
			endTimer = 14336;
			Vehicle.resetTraffic();
			player.stage = 1;
			setScreen(48);
		}
	}

	private static void applyReward(boolean deducts, int rewardIndex, int boostGain, int meterGain, int statIndex, int countIndex, boolean combo) {
		int points = fontSizes[rewardIndex];
		boostMeter += boostGain;
		// meterGain is scaled by accelRate as a 12-bit fraction. With accelRate 2048 and meterGain
		// 512, this adds 256.
		cameraTarget += meterGain * accelRate >> 12;
		if (cameraTarget > 4096)
		{
			cameraTarget = 4096;
		}

		animX |= 524288;
		// Bit 4 is set only outside modes 2 to 5.
		if (gameMode != 4 && gameMode != 5 && gameMode != 3 && gameMode != 2)
		{
			animX |= 4;
		}

		if (gameMode == 4 && deducts)
		{
			// Clamped so a non-negative bonusPoints never drops below zero.
			if (points > bonusPoints)
			{
				points = bonusPoints;
			}

			bonusPoints -= points;
			animX |= 64;
			statCounters[statIndex] -= points;
			// A negative countIndex means no counter is incremented.
			if (countIndex < 0)
			{
				return;
			}
		}
		else
		{
			boolean bossActive = boss.active;
			if (combo)
			{
				comboTotal += points;
				++clipY;
				clipX = 8192;
			}
			else
			{
				// With the boss active, points are added to bonusPoints twice, here and below.
				if (bossActive)
				{
					bonusPoints += points;
					statCounters[13] += points;
				}

				animX |= 64;
			}

			bonusPoints += points;
			statCounters[statIndex] += points;
			if (countIndex < 0)
			{
				return;
			}
		}

		++statCounters[countIndex];
	}

	static void queueFloatText(int value, boolean flag)
	{
		effectQueueValues[effectQueueHead] = value;
		colOffsets[effectQueueHead] = 4096;
		effectQueueFlags[effectQueueHead] = flag;
		// Wrapping at 1 leaves a single slot, so each call overwrites the previous text.
		effectQueueHead++;

		if (effectQueueHead == 1)
			effectQueueHead = 0;
	}

	static void drawFloatText(int x, int y)
	{
		for (int i = 0; i < 1; i++)
			if (colOffsets[i] > 0)
			{
				// text rises up to 30 pixels as its timer runs out
				int k = (4096 - colOffsets[i]) * 30 / 4096;
				uiSprites[3].palette = 0;
				// The stored value is an index into fontSizes, not the shown number.
				drawText("+" + fontSizes[effectQueueValues[i]], 3, x, y - k, 17);
				colOffsets[i] -= frameDelta;
			}
	}

	static void triggerEvent(int eventId)
	{
		switch (eventId)
		{
			case 0:
				applyReward(false, 2, 2, 10, 5, 6, false);
				break;
			case 1:
				applyReward(false, 3, 3, 20, 7, 8, false);
				break;
			case 2:
				applyReward(true, 1, 2, 25, 13, -1, false);
				break;
			case 3:
				if (player.speed > 227555)
				{
					applyReward(false, 3, 3, 512, 11, 12, false);
				}
				break;
			case 4:
				applyReward(false, 3, 1, 16, 9, 10, false);
				break;
			case 5:
				if (gameMode != 4 && player.speed > 170666)
				{
					// reward scales with speed between the two thresholds
					int ratio = player.speed >= 341333 ? 4096 : (player.speed - 170666 << 12) / 170667;
					// At ratio 2048 this gives bannerIndex 7, boost gain 6 and meter gain 768. At
					// full ratio it gives 10, 10 and 1024, so fontSizes needs at least 11 entries.
					bannerIndex = 4 + (Math.min(Math.max(ratio, 0), 4096) * 6 >> 12);
					applyReward(true, bannerIndex, 2 + (Math.min(Math.max(ratio, 0), 4096) * 8 >> 12),
							512 + (Math.min(Math.max(ratio, 0), 4096) * 512 >> 12), 13, -1, false);
					bannerShown = true;
					bannerFrame = 0;
					bannerTimer = 16384;
					setScreen(49);
				}
				break;
			case 6:
				applyReward(true, 4, 2, 85, 3, 4, false);
				break;
			case 7:
			case 12:
				applyReward(true, 3, 5, 51, 3, 4, false);
				break;
			case 8:
			case 10:
			case 14:
				applyReward(eventId != 14, 5, 5, 256, 3, 4, true);
				break;
			case 11:
				applyReward(true, 5, 5, 256, 3, 4, true);
				break;
			case 13:
				applyReward(true, 5, 5, 256, 3, 4, true);
				break;
			case 15:
				if (player.lap >= 2)
				{
					// This return skips the clamps and the alert below.
					return;
				}

				// Example: a remaining distance of 50 gives (50 << 10) / 100 = 512.
				dialogChoice = mapHeight - player.x + startOffset;
				dialogChoice <<= 10;
				dialogChoice /= 100;
				break;
			case 20:
				bonusArmed = true;
				// fall through
			case 16:
				applyReward(false, 8, 15, 1536, 1, 2, true);
				break;
			case 17:
				applyReward(true, 9, 20, 2048, 1, 2, true);
				break;
			case 18:
				applyReward(false, 9, 20, 1536, 1, 2, true);
				break;
			case 19:
				applyReward(true, 8, 15, 768, 1, 2, true);
				break;
			default:
				break;
		}

		if (boostMeter > 250)
		{
			boostMeter = 250;
		}

		if (cameraTarget > 4096)
		{
			cameraTarget = 4096;
		}

		// A new alert replaces a running one only when its eventId + 73 is at least the current
		// deadline. Modes 2 and 3 never raise one.
		if ((alertTimer <= 0 || eventId + 73 >= alertDeadline) && gameMode != 3 && gameMode != 2)
		{
			if (alertTimer > 0)
			{
				animX |= 128;
			}

			animX |= 1;
			alertDeadline = eventId + 73;
			alertTimer = 16384;
		}
	}

	static void setBoost()
	{
		boostTimer = 12288;
		boostActive = true;
	}

	private static void countCrash(Vehicle vehicle)
	{
		// Only types 1 and 3 add ammo; every crash still sets bit 16.
		if (vehicle.type == 3 || vehicle.type == 1)
		{
			ammo++;
		}

		animX |= 16;
	}

	/**
	 * Event map. With hitKind 0, mode 4 gives 17 for type 3, else 20 for variant 0, else 19. Other
	 * modes give 17 for type 3 and 16 for type 1. With any other hitKind, type 2 gives 12 in mode
	 * 4, else 7. Type 3 gives 11. Type 1 gives 14 or 13 in mode 4, 9 or 8 when hitKind is 3, else
	 * 10. Every other type returns with no event.
	 */
	static void onVehicleHit(Vehicle vehicle, int hitKind) {
		byte eventId;
		label49: {
			if (hitKind == 0) {
				if (gameMode == 4) {
					eventId = (byte)(vehicle.type == 3 ? 17 : (vehicle.variant == 0 ? 20 : 19));
				} else {
					if (gameMode == 1) {
						countCrash(vehicle);
					}

					if (vehicle.type == 3) {
						eventId = 17;
					} else {
						if (vehicle.type != 1) {
							return;
						}

						eventId = 16;
					}
				}
			} else {
				label54: {
					if (vehicle.type == 2) {
						eventId = (byte)(gameMode == 4 ? 12 : 7);
					} else {
						if (vehicle.type != 1) {
							if (vehicle.type != 3) {
								return;
							}

							eventId = 11;
							break label49;
						}

						if (gameMode == 4) {
							eventId = (byte)(vehicle.variant == 0 ? 14 : 13);
							break label54;
						}

						if (hitKind == 3) {
							// Event 9 has no case in triggerEvent, so it grants no reward but can
							// still raise the alert.
							eventId = (byte)(player.stage > 1 ? 9 : 8);
							break label54;
						}

						eventId = 10;
						break label49;
					}
				}
			}
		}

		triggerEvent(eventId);
	}

	private static void updateTimers(int elapsed) throws Exception
	{
		if (gameMode == 5)
		{
			byte spawnFactor = configBytes[3];
			if (!bullet.active)
			{
				textX += elapsed;
				if (textX >= 20480)
				{
					Vehicle.spawnBullet();
					textX = 0;
				}
			}

			if (!boss.active)
			{
				// Spawn speed scales with configBytes[3] + 1. A factor of 1 fills the timer twice
				// as fast.
				nitroTimer += elapsed * (spawnFactor + 1);
				if (nitroTimer >= 40960)
				{
					Vehicle.spawnBoss();
					nitroTimer = 0;
				}
			}

			if (player.lap >= 2 && !boostVehicle.active)
			{
				engineMuted = engineSoundOn;
			}

			return;
		}

		if (gameMode == 0 || gameMode == 1)
		{
			// lastBoost follows the meter down, so a threshold crossed again after a drop spawns
			// again.
			if (lastBoost > boostMeter)
			{
				lastBoost = boostMeter;
			}

			// Spawns happen only on the frame the meter crosses 95 or 172 upward.
			if (boostMeter >= 95 && lastBoost < 95)
			{
				Vehicle.spawnBullet();
			}

			if (boostMeter >= 172 && lastBoost < 172)
			{
				Vehicle.spawnBonus();
			}

			if (boostMeter >= 210)
			{
				if (nitroTimer >= 20480)
				{
					// When this check fails, nitroTimer stays full, so the boss spawns as soon as
					// it passes.
					if (player.lap < finishLine2 || player.x <= mapHeight - 20)
					{
						Vehicle.spawnBoss();
						nitroTimer = 0;
					}
				}
				else
				{
					nitroTimer += elapsed;
				}
			}

			if (boostMeter >= 250 && gameMode != 2 && gameMode != 3)
			{
				// The respawn timer is held at zero while the bullet is active.
				if (bullet.active)
				{
					textX = 0;
				}
				else if (textX >= 40960)
				{
					Vehicle.spawnBullet();
					textX = 0;
				}
				else
				{
					textX += elapsed;
				}
			}

			lastBoost = boostMeter;
		}
	}

	private static int loadVehicle(int index, Vehicle vehicle)
	{
		int result = -1;
		// Read errors are swallowed. result stays -1 only if the first byte fails, and later
		// fields keep whatever was read so far.
		try
		{
			Strings.open("/7");
			Strings.seek(index);
			vehicle.reset(0, 0, 0, 0);
			result = Strings.readByte();
			vehicle.solid = Strings.readByte() != 0;
			vehicle.radius = Strings.readShort() << 12;
			vehicle.grip = Strings.toFixed(Strings.readShort(), 8);

			// speeds are stored in km/h and converted to fixed-point m/s
			for (int i = 0; i < 4; i++)
			{
				// Example: 36 km/h becomes (36 << 12) * 10 / 36 = 40960.
				vehicle.gearSpeeds[i] = (Strings.readShort() << 12) * 10 / 36;
			}

			int stepCount = Strings.readByte();
			vehicle.speedSteps = new int[stepCount + 1];
			// speedSteps always starts with 0, so its length is stepCount + 1.
			vehicle.speedSteps[0] = 0;

			for (int i = 0; i < stepCount; i++)
			{
				vehicle.speedSteps[i + 1] = (Strings.readShort() << 12) * 10 / 36;
			}

			// params[3] is never written and stays 0.
			vehicle.params = new short[12];
			// The stored byte is hundredths. 50 becomes 2048.
			vehicle.params[0] = (short)((Strings.readByte() * 10 << 12) / 1000);
			vehicle.params[1] = (short)((Strings.readByte() * 10 << 12) / 1000);
			vehicle.params[2] = (short)(Strings.readByte() * 100);
			vehicle.durability = vehicle.params[2];
			vehicle.params[4] = (short)Strings.readByte();
			vehicle.params[5] = (short)Strings.readByte();
			vehicle.params[6] = (short)Strings.readByte();
			vehicle.params[7] = (short)Strings.readByte();
			vehicle.params[8] = (short)Strings.readByte();
			vehicle.params[9] = (short)(Strings.readByte() * 10);
			vehicle.params[10] = (short)Strings.readByte();
			vehicle.params[11] = (short)Strings.readByte();

			// only the player's vehicle keeps the triplet data, others skip it
			if (vehicle.type == 0)
			{
				Vehicle.trailPoints = new byte[6][];
				for (int i = 0; i < 6; i++)
				{
					int count = Strings.readByte();
					Vehicle.trailPoints[i] = new byte[count * 3];
					if (count > 0)
					{
						Strings.read(Vehicle.trailPoints[i], 0, count * 3);
					}
				}
			}
			else
			{
				for (int i = 0; i < 6; i++)
				{
					Strings.skip(Strings.readByte() * 3);
				}
			}

			vehicle.category = (byte)Strings.readByte();
		}
		catch (Exception e)
		{
		}

		return result;
	}

	private static void loadTraffic(int index) throws Exception
	{
		Strings.seek(boostTable[index][0]);
		paletteIds[index] = Strings.readByte();
		// The 13 bytes equal the solid flag, radius, grip and four gear speeds as loadVehicle
		// reads them. The 11 equals its single-byte params. Keep the two layouts in step.
		Strings.skip(13);
		Strings.skip(2 * Strings.readByte() + 11);

		for (int i = 0; i < 6; i++)
		{
			Strings.skip(Strings.readByte() * 3);
		}

		int colorCount = Strings.readByte();
		colorOptions[index] = new int[colorCount];

		for (int i = 0; i < colorCount; i++)
		{
			colorOptions[index][i] = 0xFF000000 | Strings.readByte() << 16 | (Strings.readByte() & 255) << 8 | Strings.readByte() & 255;
		}

		paletteShift[index] = (byte)Strings.readByte();
		carStats[index][0] = (short)Strings.readShort();
		carStats[index][1] = (short)Strings.readShort();
		carStats[index][2] = (short)Strings.readByte();
		carStats[index][3] = (short)Strings.readByte();
		int entryCount = Strings.readByte();

		for (int i = 0; i < entryCount; i++)
		{
			// slot comes from the file and must be within the row.
			int slot = Strings.readByte();
			enemyStats[index][slot] = Strings.readShort();
		}

		// Bit 0 is set on the first 9 slots; slot 0 is then replaced below.
		for (int i = 0; i < 9; i++)
		{
			enemyStats[index][i] |= 1;
		}

		// every color enabled
		enemyStats[index][0] = (1 << colorCount) - 1;
	}

	private static void loadGlyphs()
	{
		glyphIndex = new short[560];
		glyphOffsets = new short[4][4];

		try
		{
			int glyphCount = glyphSource.length;

			int i;
			for (i = 0; i < glyphIndex.length; i++)
				glyphIndex[i] = 0;

			for (i = 0; i < glyphCount; i++)
				glyphIndex[glyphSource[i]] = (byte) i;

			for (i = 0; i < 4; i++)
			{
				// Each font i reads its four offsets from entry 1 + i.
				Strings.seek(1 + i);

				for (int j = 0; j < 4; j++)
					glyphOffsets[i][j] = (short) Strings.readShort();
			}
		}
		catch (Exception e)
		{

		}
	}

	private static void loadSprite(int resolvSprId, int i) throws Exception
	{
		uiSprites[i] = new Sprite();
		// i must be 0 to 3, since only four offset rows exist.
		uiSprites[i].load(Strings.loadEntry(resolvSprId), 0, 0, -1);
		uiSprites[i].charMap = glyphIndex;
		uiSprites[i].charOffsets = glyphOffsets[i];
	}

	private static void clearHudSprites()
	{
		Sprite sprite;

		// Sprites 2 and 1 lose all frames. Their array slots stay non-null after release.
		if ((sprite = uiSprites[2]) != null)
		{
			if (sprite.frames != null)
			{
				for (int i = 0; i < sprite.frameCount; ++i)
				{
					if (sprite.frames[i] != null)
					{
						for (int j = 0; j < sprite.frames[i].length; ++j)
							sprite.frames[i][j] = null;

						sprite.frames[i] = null;
					}
				}
			}

			sprite.release();
		}

		if ((sprite = uiSprites[1]) != null)
		{
			if (sprite.frames != null)
			{
				for (int i = 0; i < sprite.frameCount; ++i)
				{
					if (sprite.frames[i] != null)
					{
						for (int j = 0; j < sprite.frames[i].length; ++j)
							sprite.frames[i][j] = null;

						sprite.frames[i] = null;
					}
				}
			}

			sprite.release();
		}

		// the first two frame sets of sprite 0 are kept
		if ((sprite = uiSprites[0]) != null)
		{
			if (sprite.frames != null)
				for (int i = 0; i < sprite.frameCount; ++i)
					if (i != 1 && i != 0)
						if (sprite.frames[i] != null)
							for (int j = 0; j < sprite.frames[i].length; ++j)
								sprite.frames[i][j] = null;

			sprite.release();
		}
	}
}
