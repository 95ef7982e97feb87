import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable {

	// --- 静的フィールド (Static Fields) ---

	static final int[][] paletteTable;
	static final int[][] courseTable;
	static final int[][] frameTable;
	static final int[] bonusTable;
	static Graphics screenGraphics;
	static long lastTick;

	// [キー入力]
	static byte[] keyState;
	static byte[] keyBuffer;
	static byte[] keyMap;

	// [状態管理]
	static int frameCounter;
	static int screenMode;
	static int gameState;
	static boolean initialized;
	static boolean running;
	static boolean needsRedraw2;
	static int nextMode;
	static byte[] configBytes;
	static boolean courseForced;
	static int forcedCourse;

	static SpriteSheet[] sprites;
	static SpriteSheet[] uiSprites;

	// [カメラ・視点]
	static int bannerSpeed;
	static int segmentIndex;
	static int horizonOffset;
	static int horizonY;
	static int gridSelected;
	static int offsetX;
	static int lapLength;
	static byte[] markerBytesB;
	static int[] counterA;
	static int[] columnOffsets;
	static int[] counterB;
	static int[] baseY;
	static int[] counterE;
	static int[] counterF;
	static int[] cellOffsets;
	static int[] cellLengths;
	static int[] checkpointX;
	static int[] checkpointDist;
	static Vehicle player;
	static int lapCount;

	// [名前入力]
	// ユーザー名の入力処理(キーパッド操作、カーソル位置等)に使用します。
	private static String[][] keypadLabels;
	static int cursorRow;
	static int cursorCol;
	public static String playerName2;

	// [天候エフェクト]
	// コース上の位置ごとの強さ (値, 周回, 位置) の3つ組
	static int[] weatherKeys;
	static int weatherKeyCount;
	static int weatherValue;
	static final int[] colorPalette;
	static final int[] linePalette;
	static int[] particleX;
	static int[] particleY;
	static byte[] particleColor;
	static byte[] particleVx;
	static byte[] particleVy;
	static int currentSegment;
	static int lastSegment;
	static int spawnPhase;
	static int effectType;
	static int effectLevel;
	static int effectCount2;
	static int[] spriteCount;
	static int[] cachedRows;
	static short[] spriteShortX;
	static short[] spriteShortY;
	static int spriteAlpha;

	private static void handleNameEntry() throws Exception {
		int rowCount = keypadLabels.length;
		int colCount = keypadLabels[0].length;

		// An existing name skips the entry screen entirely.
		if (needsRedraw2) {
			if(playerName2!=null&&playerName2.length()>0) {
				if(screenMode==16){
					selectMenuItem(0);
				}else{
					goBackMenu();
				}
				return;
			}
			
			cursorRow=0;
			cursorCol=0;

			playerName2=new String();

			// 空白・削除・決定キーを配置
			keypadLabels[rowCount-1][0]=" ";
			keypadLabels[rowCount-2][2]=Strings.get(2);
			keypadLabels[rowCount-2][colCount-3]=Strings.get(0);

			swapGraphicsIn();
			
			//タイトル
			sprites[33].drawAt(screenGraphics,11,120,320,2);
			sprites[33].drawAt(screenGraphics,11,120,0,0);
			uiSprites[1].frame=0;
			
			drawText(Strings.get(182),1,120,35,Graphics.HCENTER|Graphics.TOP);
			
			sprites[33].drawAt(screenGraphics,32,120,60,0);
			sprites[33].drawAt(screenGraphics,25,120,60,0);
			restoreGraphics();
		}
		drawBackground();
		
		int boardWidth=22*colCount-2;
		// Rightmost cell: the board is 22*cols-2 wide and centred in 240. With 10 columns it is
		// 218 wide, the margin is 11 and this gives 209.
		int cellX = ((((240-boardWidth)>>1)+boardWidth))-20;
		int cellY = 110;
		int cellWidth =20;
		int cellHeight=24;
		for(int r=0;r<rowCount;r++){
			// Columns run right to left so that an empty cell widens the next key to its left. An
			// empty cell adds 2 here and 20 below, so one gap gives the next key 20+22=42 pixels.
			for(int c=colCount-1;c>=0;c--){

				if(keypadLabels[r][c]!=null){
					if(cursorRow==r&&cursorCol==c){
						screenGraphics.setColor(0x183038);
						screenGraphics.fillRect(cellX,cellY,cellWidth,cellHeight);
						uiSprites[1].frame=1;

					}else{
						uiSprites[1].frame=0;
					}
					screenGraphics.setColor(0xffffff);
					screenGraphics.drawRect(cellX,cellY,cellWidth-1,cellHeight-1);
					drawText(keypadLabels[r][c],1,cellX+(cellWidth>>1),cellY+(cellHeight>>1),Graphics.HCENTER|Graphics.VCENTER);
					// Reset to 0 because the 20 added below brings the next key back to a normal
					// 20-pixel cell.
					cellWidth = 0;
				}else{
					// 空きセルの分だけ次のセルを広げる
					cellWidth += 2;
				}
				
				cellX-=22;
				cellWidth += 20;
			}
			cellX = (((240-boardWidth)>>1)+boardWidth)-20;
			cellWidth = 20;
			cellY+=cellHeight+2;
		}
		uiSprites[2].frame=1;
		drawText(playerName2,2,120,66,Graphics.HCENTER|Graphics.TOP);

		int cursorY = 66;
		
		int width;
		if(playerName2.length()<8){
			// The cursor blinks, visible 5 frames out of every 10.
			if(frameCounter%10<5){
				// 入力済み文字列の幅を測って末尾にカーソルを表示
				uiSprites[2].drawTextPart(playerName2,0,playerName2.length());
				width = SpriteSheet.width;
				int cursorX=((240-width)>>1)+width+2;
				int anchor = Graphics.LEFT|Graphics.TOP;
				// With an empty name the width is 0, so the cursor is centred.
				if(width<=0){
					cursorX=120;
					anchor = Graphics.HCENTER|Graphics.TOP;
				}
				drawText("_",2, cursorX, cursorY, anchor);
			}
		}
		
		showTextPair(Strings.get(2), Strings.get(1));
		
		// キー操作
		if(keyState[15]<0){
			
			// Confirm only works while no direction key is held in the same frame.
			if(keyState[11]==0&&keyState[12]==0&&
			   keyState[13]==0&&keyState[14]==0 ){
				String chr = keypadLabels[cursorRow][cursorCol];
				
				int maxLen = playerName2.length();
				
				if(chr.equals(Strings.get(0))){
					
					// OK
					System.out.println("ok pressed");
					if(maxLen>0){
						// Spaces are only appended to a non-empty name and deleted from the end,
						// so the first character is never a space and this trim always leaves at
						// least one character.
						for (;playerName2.substring(playerName2.length()-1).equals(" ");) {
							playerName2 = playerName2.substring(0,playerName2.length()-1);
						}
						
						try {
							saveRecord();
						} catch (Exception e) {
							e.printStackTrace();
						}
						selectMenuItem(0);
					}
				}else if(chr.equals(" ")){
					// A space can't start the name and the limit is 8 characters.
					if(maxLen>0&&maxLen<8){ // ８文字まで
						playerName2+=chr;
					}
				}else if(chr.equals(Strings.get(2))){
					// DEL
					if(maxLen>0){
						playerName2 = playerName2.substring(0, maxLen-1);
					}
				}else{
					if(maxLen<8){ // ８文字まで
						playerName2+=chr;
					}
				}
			}
		}
		if(keyState[11]<0||keyState[3]<0){
			System.out.println("k_up");
			// Adding rowCount-1 keeps the result non-negative before the modulo.
			cursorRow=(cursorRow+rowCount-1)%rowCount;
			moveCursor(-1);
		}else if(keyState[12]<0||keyState[9]<0){
			System.out.println("k_down");
			cursorRow=(cursorRow+1)%rowCount;
			moveCursor(-1);
		}else if(keyState[13]<0||keyState[5]<0){
			System.out.println("k_left");
			cursorCol=(cursorCol+colCount-1)%colCount;
			moveCursor(-1);
		}else if(keyState[14]<0||keyState[7]<0){
			System.out.println("k_right");
			cursorCol=(cursorCol+1)%colCount;
			moveCursor(1);
		}
	
		if(keyState[19]<0) {
			goBackMenu();
			// Cleared so that the next entry starts with an empty name instead of skipping the
			// screen.
			playerName2=null;
		}
	
	}

	// カーソル位置が空きセルなら同じ行の次のキーへ移動
	private static void moveCursor(int direction) {
		System.out.println("direction"+direction);
		// Scans the row in the given direction and stops after one full turn.
		if(keypadLabels[cursorRow][cursorCol]==null){
			int cols=keypadLabels[0].length;
			int c = cursorCol;
			do{
				c=(c+cols+direction)%cols;
				if(keypadLabels[cursorRow][c]!=null){
					cursorCol = c;
					return;
				}
			}while(c!=cursorCol);
		}
	}

	private static void resetStar(int idx) {
		spriteShortX[idx] = (short)Strings.random(0,2);
		spriteCount[idx] = Strings.random(-(gridSelected+300),gridSelected+300);
		cachedRows[idx] = Strings.random(0,1024);
		spriteShortY[idx] = 0;
	}

	private static void spawnParticle(int idx) {
		if (effectType == 1) {
			particleX[idx] = Strings.random(-800, 800);
			particleY[idx] = Strings.random(120, 1400);
			// 横方向の速度は0以外になるまで選び直す
			particleVx[idx] = 0;
			while (particleVx[idx] == 0) {
				particleVx[idx] = (byte) Strings.random(-2, 2);
			}
			particleVy[idx] = (byte) Strings.random(1, 4);
			particleColor[idx] = (byte) Strings.random(0, colorPalette.length - 1);
		} else if (effectType == 2) {
			int speed = 1;
			// Distance thresholds raise the sideways spread from 1 to 3.
			if (player.distance > 341333) {
				speed = 3;
			} else if (player.distance > 227555) {
				speed = 2;
			}
			particleX[idx] = Strings.random(0, 240);
			particleY[idx] = Strings.random(-100, 54);
			int dx = particleX[idx] - 120;
			// Drops fan outward from the centre: x=200 at speed 2 gives (80*2)/80 = 2.
			particleVx[idx] = (byte) (dx * speed / 80);
			particleVy[idx] = 15;
			particleColor[idx] = (byte) Strings.random(0, linePalette.length - 1);
		}
	}

	private static void spawnGroup(int group) {
		// Ten groups of 15 share 135 slots, so with spawnPhase 0, group 9 lands on group 0's block
		// (135%135=0).
		int base = (group + spawnPhase) * 15 % 135;
		for (int idx = 0; idx < 15; idx++) {
			// Active count per group is level*15/4: 3, 7, 11 or 15 for levels 1 to 4.
			if (idx < effectLevel * 15 / 4) {
				spawnParticle(base + idx);
			}
		}
	}

	private static void initEffects() {
		effectType = 0;
		currentSegment = segmentIndex;
		lastSegment = segmentIndex;
		spawnPhase = 0;
		for (int group = 0; group < 10; group++) {
			spawnGroup(group);
		}
		for (int idx = 0; idx < 15; idx++) {
			resetStar(idx);
		}
	}

	private static void updateEffects(boolean update) {
		if (!update) {
			return;
		}
		currentSegment = segmentIndex;
		if (currentSegment != lastSegment) {
			spawnPhase++;
			spawnPhase %= 10;
			lastSegment = currentSegment;
			spawnGroup(9);
		}
		effectType = 0;
		int course = courseForced ? forcedCourse : (int) configBytes[1];
		// Course type 3 always shows snow at full level and ignores the weather keys.
		if (courseTable[course][0] == 3) {
			effectType = 1;
			effectLevel = 4;
			return;
		}
		if (player.lap > 0 && player.lap <= lapCount) {
			// Position across laps. Keys are (value, lap, x) triples in course order, and the
			// first pair that spans pos wins. Example: 100 at 0 and 200 at 1000 give 125 at pos
			// 250.
			int pos = player.lap * lapLength + player.x;
			for (int key = 0; key < weatherKeyCount - 1; key++) {
				int value = weatherKeys[key * 3 + 0];
				int lap = weatherKeys[key * 3 + 1];
				int x = weatherKeys[key * 3 + 2];
				int start = lap * lapLength + x;
				int nextValue = weatherKeys[(key + 1) * 3 + 0];
				int nextLap = weatherKeys[(key + 1) * 3 + 1];
				int nextX = weatherKeys[(key + 1) * 3 + 2];
				int end = nextLap * lapLength + nextX;
				if (pos >= start && pos <= end) {
					// 区間内で線形補間
					weatherValue = (pos - start) * (nextValue - value) / (end - start) + value;
					if (weatherValue >= 140) {
						Strings.random(0, 100);
					}
					// Below 155 there is no rain. From 155 to 199 the level is 1 or 2, and from
					// 200 up it is 3 or 4.
					if (weatherValue >= 155) {
						effectType = 2;
						if (weatherValue >= 200) {
							effectLevel = Strings.random(3, 4);
							break;
						}
						effectLevel = Strings.random(1, 2);
						break;
					}
					effectType = 0;
					break;
				}
			}
		}
		// If no key pair matched, effectLevel keeps its previous value for these lookups.
		effectCount2 = WeatherTable.dropCounts[effectLevel];
		spriteAlpha = WeatherTable.splashCounts[effectLevel];
	}

	private static void drawEffects(Graphics g,boolean update) {
		if(effectType==0||effectLevel==0){
			return;
		}
		setFullClip();

		if (effectType==1) {
			int halfCell = 5;
			for (int row=0; row<10; row++) {
				// Flake size per row pair is 4, 3, 2, 1, 1. It never drops below 1.
				if (row%2==0 && --halfCell<=0)
					halfCell=1;
				
				int off=counterA[row];
				int fy=baseY[row];
				int celloff=cellLengths[row];
				int focusX=checkpointX[row];
				int focusY=checkpointDist[row];
				
				byte b = markerBytesB[off];
				// A marker byte with both top bits set hides the effect for that row.
				if((b&192)==192) {
					continue;
				}
				
				int base = (row+spawnPhase)*15%135;
				for (int idx=0; idx<15; idx++) {
					int pIdx = base+idx;
					int orgX = focusX + (focusY>>1) + (focusX + gridSelected + offsetX + particleX[pIdx] * celloff >> 12);
					// Off-screen or spent flakes are respawned only while within the active count;
					// the rest are skipped.
					if(particleY[pIdx]<=0 || orgX<=0 ||orgX>=240) {
						if(idx<effectLevel*15/4) {
							spawnParticle(pIdx);
							orgX= focusX + (focusY>>1) + (focusX + gridSelected + offsetX + particleX[pIdx] * celloff >> 12);
						}else {
							continue;
						}
					}
					int orgY = horizonY - ((fy + particleY[pIdx] + horizonOffset) * celloff >> 12);
					if(update) {
						if(effectType==2 && player.distance>50){
						}else{
							particleX[pIdx] += particleVx[pIdx] * 5;
						}
						particleY[pIdx] -= particleVy[pIdx] * 5;
					}
					// Skips points at the projection focus or outside the 240x320 screen.
					if(orgX==(focusX+(focusY>>1)) || orgY==horizonY ||orgX<0 ||orgY<0|| orgX>240||orgY>320) continue;
					
					g.setColor(colorPalette[particleColor[pIdx]]);
					g.fillRect(orgX, orgY, halfCell, halfCell);
				}
			}
				
		} else if (effectType==2) { 
			int index = counterA[0];
			byte b   = markerBytesB[index];
			if((b&192)==192){
				return;
			}
			for (int i = 0; i < effectCount2; i++) {
				if(i<effectCount2 && particleY[i]>54){
					g.setColor(linePalette[particleColor[i]]);
					int length = Strings.random(20,25) - particleVx[i];
					g.drawLine(particleX[i], particleY[i], 
							particleX[i]+particleVx[i], particleY[i]+length);
				}
				if(update) {
					particleX[i] += particleVx[i];
					// Drops speed up by 2 each frame.
					particleVy[i] += 2;
					particleY[i] += particleVy[i];
					// Leaving x 0..240 or passing y 289 respawns the drop.
					if (particleX[i] < 0|| particleX[i] > 240 || particleY[i] > 289) {
						spawnParticle(i);
					}
				}

				// 着地したしぶき
				if(i<spriteAlpha){
					short idx3 = spriteShortX[i];
					// Perspective divisor; splashes with a divisor of zero or less are skipped to
					// avoid dividing by it.
					int deny =(counterF[idx3]*cachedRows[i]>>12)+counterB[idx3];
					if(deny>0) {
						int orgX=120 + ((counterE[idx3]*cachedRows[i]>>12)+spriteCount[i]+columnOffsets[idx3])*bannerSpeed/deny;
						int orgY =(cellOffsets[idx3]*cachedRows[i]>>12)+baseY[idx3];
						int dispY =horizonY- orgY*bannerSpeed/deny;
						
						Vehicle.carSprite.drawFrame(screenGraphics, 2, spriteShortY[i], orgX,dispY,0);
						if(update) {
							spriteShortY[i]++;
							// A splash shows frames 0 and 1, then is respawned.
							if(spriteShortY[i]==2) {
								resetStar(i);
							}
						}
					}
				}
			}
		}
	}
}
