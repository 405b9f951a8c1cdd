/*
 * Holds one scripted event: flag conditions that gate it, messages to show, rewards, tile changes,
 * an optional battle, a warp and a chained follow-up event. The add and set methods fill
 * fixed-size arrays that must be allocated beforehand. step is called repeatedly and advances a
 * state machine through states 0→1⇄2→3→5→4→6, reading and writing the GameCanvas flags, items,
 * maps and screen state. The shared idx and row fields are scratch counters reused by every loop.
 */
import javax.microedition.lcdui.Graphics;

/** Story/event system */
public final class StoryEvent
{
	public int eventId = -1;
	public byte trigger = 0;
	public int tileX = 0;
	public int tileY = 0;
    
	/**
	 * Each row is a [flag index, required value] pair; flag index 0 marks a free slot, so flag 0
	 * can never be tested.
	 */
	public short[][] preconditions;
	public short[][] postconditions;
	
	public String[] messages;
	public byte[] messageTypes;
    
	public short[] targetIndexes;
	public short[] amounts;
	
	public byte warpTarget = -1;
	public byte warpX, warpY;
	
	/**
	 * Each row holds tileId, x, y, overlay and walkMask, in that order, stored as bytes.
	 */
	public byte[][] tileUpdates;
	public byte tileUpdateCount = 0;
    
	public int nextEventId = -1;
	public byte[] enemyKinds = new byte[3];
	public byte phase = 0; 
	public byte timer = 0;
    
	public byte messageIndex = 0;
	public byte state = 0; 
	public byte rewardGiven = 0;
    
	/**
	 * Scratch loop counters shared by all methods rather than locals, so their values mean nothing
	 * between calls.
	 */
	public int idx, row;
    
	public StoryEvent() {
		this.enemyKinds[0] = -1;
		this.enemyKinds[1] = -1;
		this.enemyKinds[2] = -1;
	}
    
	/**
	 * Fills the first row whose flag index is 0; when every row is used the pair is dropped
	 * silently. Both values are cast to short.
	 */
	public final void addPrecondition(int flagIdx, int value) {
		this.idx = 0;
		while (this.idx < this.preconditions.length) {
			if (this.preconditions[this.idx][0] == 0) {
				this.preconditions[this.idx][0] = (short)flagIdx;
				this.preconditions[this.idx][1] = (short)value;
				return;
			}
			this.idx++;
		}
	}
    
	public final void addPostcondition(int flagIdx, int value) {
		this.idx = 0;
		while (this.idx < this.postconditions.length) {
			if (this.postconditions[this.idx][0] == 0) {
				this.postconditions[this.idx][0] = (short)flagIdx;
				this.postconditions[this.idx][1] = (short)value;
				return;
			}
			this.idx++;
		}
	}
    
	/**
	 * Every non-empty row must equal the current flag value; a null or empty array counts as no
	 * match.
	 */
	public final boolean matchesPostconditions(GameCanvas canvas) {
		if (this.postconditions == null || this.postconditions.length == 0) {
			return false;
		}
		this.idx = 0;
		while (this.idx < this.postconditions.length) {
			if (this.postconditions[this.idx][0] != 0 &&
				canvas.flags[this.postconditions[this.idx][0]] != this.postconditions[this.idx][1]) {
				return false;
			}
			this.idx++;
		}
		return true;
	}
    
	public final void addMessage(String text, int faceType) {
		this.idx = 0;
		while (this.idx < this.messages.length) {
			if (this.messages[this.idx] == null) {
				this.messages[this.idx] = text;
				this.messageTypes[this.idx] = (byte)faceType;
				return;
			}
			this.idx++;
		}
	}
    
	/**
	 * A slot counts as free when its amount is 0, so adding a zero amount leaves that slot free.
	 */
	public final void addReward(int itemType, int amount) {
		this.idx = 0;
		while (this.idx < this.targetIndexes.length) {
			if (this.amounts[this.idx] == 0) {
				this.targetIndexes[this.idx] = (short)itemType;
				this.amounts[this.idx] = (short)amount;
				return;
			}
			this.idx++;
		}
	}
    
	/**
	 * Values are narrowed to byte, so 200 is stored as -56.
	 */
	public final void setWarp(int mapId, int x, int y) {
		this.warpTarget = (byte)mapId;
		this.warpX = (byte)x;
		this.warpY = (byte)y;
	}
    
	/**
	 * No bounds check: tileUpdates must have more rows than there will be calls, each row at least
	 * five wide.
	 */
	public final void addTileUpdate(int tileId, int x, int y, int overlay, int walkMask) {
		this.tileUpdates[this.tileUpdateCount][0] = (byte)tileId;
		this.tileUpdates[this.tileUpdateCount][1] = (byte)x;
		this.tileUpdates[this.tileUpdateCount][2] = (byte)y;
		this.tileUpdates[this.tileUpdateCount][3] = (byte)overlay;
		this.tileUpdates[this.tileUpdateCount][4] = (byte)walkMask;
		this.tileUpdateCount++;
	}
    
	public final void setEnemyKinds(int kind1, int kind2, int kind3) {
		this.enemyKinds[0] = (byte)kind1;
		this.enemyKinds[1] = (byte)kind2;
		this.enemyKinds[2] = (byte)kind3;
	}
	
	public final boolean matchesPreconditions(GameCanvas canvas) {
		this.idx = 0;
		while (this.idx < this.preconditions.length) {
			if (this.preconditions[this.idx][0] != 0 &&
				canvas.flags[this.preconditions[this.idx][0]] != this.preconditions[this.idx][1]) {
				return false;
			}
			this.idx++;
		}
		return true;
	}
    
	/**
	 * States: 0 start, 1 next message or reward, 2 wait for the message box, 3 wait for battle, 5
	 * apply results, 4 phase check, 6 warp and chain.
	 */
	public final void step(GameCanvas canvas, Graphics g) {
		switch (this.state) {
			case 0: 
				canvas.eventPending = true;
				this.messageIndex = 0;
				this.state = 1;
				canvas.keyCode = 8888;
				return;
			case 1: 
				// Null entries are skipped; the state is set to 2 before each message is shown, so
				// closing the box brings the machine back here.
				while (this.messageIndex < this.messages.length) {
					this.state = 2;
					if (this.messages[this.messageIndex] != null) {
						canvas.showMessage(this.messages[this.messageIndex], this.messageTypes[this.messageIndex]);
						this.messageIndex++;
						return;
					}
					this.messageIndex++;
				}
				// rewardGiven stops the reward text from repeating when state 2 returns here after
				// the loop has finished.
				if (this.rewardGiven == 0) {
					String rewardText = "\u83b7\u5f97";
					this.idx = 0;
					while (this.idx < this.amounts.length) {
						if (this.amounts[this.idx] != 0 && this.targetIndexes[this.idx] < 45) {
							rewardText = rewardText + this.amounts[this.idx] + canvas.itemNames[this.targetIndexes[this.idx]][0] + ' ';
						}
						this.idx++;
					}
					// The prefix is two characters long, so a greater length means at least one
					// reward was appended. Example: amount 3 of item 5 gives prefix + "3" +
					// itemNames[5][0] + " ".
					if (rewardText.length() > 2) {
						this.state = 2;
						canvas.showMessage(rewardText, -1);
						this.rewardGiven = 1;
						return;
					}
				}
				// Only kinds of 3 or more add a unit, so the default -1 starts no battle.
				if (this.enemyKinds[0] >= 3 || this.enemyKinds[1] >= 3 || this.enemyKinds[2] >= 3) {
					canvas.clearBattleState();
					this.idx = 0;
					while (this.idx < 3) {
						if (this.enemyKinds[this.idx] >= 3) {
							canvas.addBattleUnit(this.enemyKinds[this.idx]);
						}
						this.idx++;
					}
					canvas.startBattle();
				}
				this.state = 3;
				return;
			case 2: 
				if (!canvas.messageShown) {
					this.state = 1;
				}
				return;
			case 3: 
				// Stays in state 3 while screenState is 3, so results are applied only after that
				// screen ends.
				if (canvas.screenState == 3) return;
				this.state = 5;
				return;
			case 4: 
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				switch (this.phase) {
					// Phase 87 sets timer to 65, which passes the timer > 64 test in state 6.
					case 87: 
						this.timer = 65;
						this.state = 6;
						return;
					default: 
						this.state = 6;
						return;
				}
			case 5: 
				this.idx = 0;
				while (this.idx < this.postconditions.length) {
					if (this.postconditions[this.idx][0] != 0) {
						// Writes each postcondition into the flags, which makes
						// matchesPostconditions true afterwards.
						canvas.flags[this.postconditions[this.idx][0]] = (byte)this.postconditions[this.idx][1];
					}
					this.idx++;
				}
				this.idx = 0;
				while (this.idx < this.amounts.length) {
					if (this.amounts[this.idx] != 0) {
						// Index 69 selects special actions by amount instead of adding to an item
						// count. Any other index, including those 45 or above that the reward text
						// leaves out, is added to itemCounts.
						if (this.targetIndexes[this.idx] == 69) {
							switch (this.amounts[this.idx]) {
								case 1: 
									canvas.heroStats[1][0] = 1;
									break;
								case 2: 
									canvas.heroStats[0][24] = 1;
									canvas.heroStats[0][25] = 1;
									canvas.heroStats[0][26] = 1;
									break;
								case 85: 
								case 86: 
								case 87: 
									this.phase = (byte)this.amounts[this.idx];
									this.timer = 0;
									break;
								case 88: 
									// For each of rows 0 to 2, copies column 4 into column 2 and
									// column 5 into column 3.
									this.row = 0;
									while (this.row < 3) {
										canvas.heroStats[this.row][2] = canvas.heroStats[this.row][4];
										canvas.heroStats[this.row][3] = canvas.heroStats[this.row][5];
										this.row++;
									}
									break;
							}
						} else {
							canvas.itemCounts[this.targetIndexes[this.idx]][0] += this.amounts[this.idx];
						}
					}
					this.idx++;
				}
				this.idx = 0;
				while (this.idx < this.tileUpdateCount) {
					canvas.mapData[this.tileUpdates[this.idx][1]][this.tileUpdates[this.idx][2]] = this.tileUpdates[this.idx][0];
					canvas.overlayMap[this.tileUpdates[this.idx][1]][this.tileUpdates[this.idx][2]] = this.tileUpdates[this.idx][3];
					canvas.walkableMask[this.tileUpdates[this.idx][1]][this.tileUpdates[this.idx][2]] = this.tileUpdates[this.idx][4];
					this.idx++;
				}
				this.state = 4;
				return;
			case 6: 
				// Only positive map ids warp, so the default -1 and map 0 do not. The player
				// position is set before loadMap runs.
				if (this.warpTarget > 0) {
					canvas.playerX = this.warpX;
					canvas.playerY = this.warpY;
					canvas.loadMap(this.warpTarget);
				}
				// The event is reset before chaining, so it can fire again later.
				this.state = 0;
				this.rewardGiven = 0;
				canvas.eventPending = false;
				if (this.nextEventId >= 0) {
					this.idx = 0;
					while (this.idx < canvas.eventCount) {
						if (canvas.events[this.idx].eventId == this.nextEventId) {
							canvas.activeEvent = (byte)this.idx;
							// Runs state 0 of the chained event at once, which sets eventPending
							// again.
							canvas.events[this.idx].step(canvas, g);
							break;
						}
						this.idx++;
					}
				}
				if (this.timer > 64) {
					canvas.clearMap();
					canvas.screenState = 1;
					canvas.subState = 0;
				}
				return;
			default: 
		}
	}
    
	/**
	 * Writes the same tile changes as state 5, but only when the flags already hold every
	 * postcondition value.
	 */
	public final void applyTileUpdates(GameCanvas canvas) {
		if (matchesPostconditions(canvas)) {
			this.idx = 0;
			while (this.idx < this.tileUpdateCount) {
				canvas.mapData[this.tileUpdates[this.idx][1]][this.tileUpdates[this.idx][2]] = this.tileUpdates[this.idx][0];
				canvas.overlayMap[this.tileUpdates[this.idx][1]][this.tileUpdates[this.idx][2]] = this.tileUpdates[this.idx][3];
				canvas.walkableMask[this.tileUpdates[this.idx][1]][this.tileUpdates[this.idx][2]] = this.tileUpdates[this.idx][4];
				this.idx++;
			}
		}
	}
}
