/**
 * Static helper class containing all the game simulation and logic methods.
 *
 * The board's state (tileGrid, tileMeta, counters, the general's life etc.)
 * is owned by GameScreen and the elements Vector by ElementBank. GameLogic
 * reads and writes that state through their static fields.
 */
public final class GameLogic implements GameAssets {

    // Tick / state counters
    private static int   rightCount   = 0;
    /**
     * Together with rightCount, these counters add up across the recursive count* calls, and the
     * total is returned as the run length. Each resolveMatches* method sets them back to 0 right
     * after reading them, so the next count starts from zero.
     */
    private static int   leftCount    = 0;
    private static int   upCount      = 0;
    private static int   downCount    = 0;
    public  static int   spawnCounter = 0;  // spawns a new element when == GameScreen.spawnInterval
    /**
     * Holds the result of the recursion in findLandingRow; each level returns whatever the deeper
     * level left here.
     */
    private static int   landingRow   = 0;
    /**
     * Counts ticks while a direction or fire is held in cursor mode. A move happens only when it
     * equals 1 and then on every tick once it passes 5: one step, a four-tick pause, then repeat.
     * Nothing in this class sets it back to 0.
     */
    public  static int   moveCounter  = 0;
    /**
     * Wraps to 0 once it passes GameScreen2.fps, so one frameCounter step takes fps + 1 ticks.
     */
    public  static int   tickCounter  = 0;
    /**
     * Advances once per tickCounter wrap and wraps after passing 60, so one secondCounter step
     * takes 61 frameCounter steps.
     */
    public  static int   frameCounter = 0;
    public  static int   secondCounter= 0;
    /**
     * -1 means idle. Set to 0 or 1, it advances once per frameCounter step; on reaching 2 it
     * returns to -1 and turns BattleScreen.showFps off.
     */
    public  static int   pulseCounter = -1;
    public  static int   score        = 0;
    public  static int   lineCount    = 0;

    // =========================================================================
    // tick  –  called every frame
    // =========================================================================
    /**
     * Drives the game simulation for one tick: timers and difficulty,
     * cursor input, dropping, flight and collisions, spawning, removal of
     * elements past the top line, element life cycle and bullet lifespans.
     * Each step logs its own exception and the tick goes on.
     */
    public static void tick() {
        // updateTimers is the only step outside a try block, so an exception there ends the rest
        // of the tick.
        updateTimers();
        try {
            // Input is handled first, so a swap or launch made this tick is seen by the drop,
            // flight and collision steps that follow.
            processMovement();
        } catch (Exception ex) {
            System.out.println("Exception - moveRule()");
        }
        try {
            dropFalling();
        } catch (Exception ex) {
            System.out.println("Exception - elementsDrop()");
        }
        try {
            // Flight moves state-3 and state-7 elements before collisions are tested on their new
            // positions.
            flyElements();
        } catch (Exception ex) {
            System.out.println("Exception - elementsFly()");
        }
        try {
            processFlyingElements();
        } catch (Exception ex) {
            System.out.println("Exception - elementFlyCollision()");
        }
        try {
            // spawnInterval is read fresh on each tick, so changes made by escalateStage apply at
            // once.
            spawnElement(GameScreen.spawnInterval);
        } catch (Exception ex) {
            System.out.println("Exception - elementRain()");
        }
        try {
            checkDestroy(GameScreen.firstRowY);
        } catch (Exception ex) {
            System.out.println("Exception - elementsDestroy() " + ex.toString());
        }
        try {
            // The life cycle runs after destruction, whose shiftIndices keeps the numbers in
            // ElementBank.ids current.
            updateElementLife();
        } catch (Exception ex) {
            System.out.println("Exception - elementsLive()");
        }
        try {
            updateBullets();
        } catch (Exception ex) {
            System.out.println("Exception - effectLive()");
        }
    }

    // Per-frame animation counters.
    private static void updateTimers() {
        tickCounter++;
        if (tickCounter > GameScreen2.fps) {
            tickCounter = 0;
            frameCounter++;
            // Only values 0 and 1 advance; -1 keeps the pulse idle.
            if (pulseCounter > -1 && pulseCounter < 2) {
                pulseCounter++;
                if (pulseCounter == 2) {
                    pulseCounter = -1;
                    BattleScreen.showFps = false;
                }
            }
            if (frameCounter > 60) {
                frameCounter = 0;
                secondCounter++;
                // Difficulty only rises when lifeTotal is -1, the same value that makes
                // progressLevel and updateGaugeWidth return early.
                if (GameScreen.lifeTotal == -1) {
                    escalateStage();
                }
            }
        }
    }

    // Progressive difficulty: speed up spawns and gravity each time secondCounter advances.
    private static void escalateStage() {
        // Any int modulo 1 is 0, so this runs on every secondCounter step after the first. Each
        // half stops changing once its speed counter reaches 3.
        if (secondCounter % 1 == 0 && secondCounter > 0) {
            if (GameScreen2.spawnSpeed < 3) {
                GameScreen2.spawnSpeed++;
                // Shortens the spawn interval by 5 ticks per step, and a result of 0 or below
                // resets it to 30. Example: 12 becomes 7, then 2, then -3, which turns into 30.
                GameScreen.spawnInterval -= 5;
                if (GameScreen.spawnInterval <= 0) {
                    GameScreen.spawnInterval = 30;
                }
            }
            if (GameScreen2.fallSpeed < 3) {
                GameScreen2.fallSpeed++;
                // bonus is added to every falling step in dropFalling and caps acceleration in
                // accelerateFall, so raising it makes drops faster.
                GameScreen.bonus += 2;
            }
        }
    }

    // Cursor movement / swap input.
    private static void processMovement() {
        // ----- direction pad: move the selection cursor -----
        if (Scene.selectState == 0) {
            // Directions are tested in a fixed order (down, left, right, up, fire) and each branch
            // returns. Only one action happens per tick when several inputs are held.
            if (GameScreen2.downHeld) {
                moveCounter++;
                if (moveCounter % 5 == 1 && moveCounter < 5) {
                    // The bottom bound stops the cursor one row above the last grid row, which
                    // keeps the cell below it, used by swapTiles, on the grid. Example: rowY 100
                    // and mapRows 10 allow a largest cursorY of 260, which is row 8.
                    if (Scene.cursorY < BattleScreen.rowY + GameScreen.mapRows * 20 - 40) {
                        Scene.cursorY = Scene.cursorY + 20;
                    }
                } else if (moveCounter > 5) {
                    if (Scene.cursorY < BattleScreen.rowY + GameScreen.mapRows * 20 - 40) {
                        Scene.cursorY = Scene.cursorY + 20;
                    }
                }
                return;
            }
            if (GameScreen2.leftHeld) {
                moveCounter++;
                if (moveCounter % 5 == 1 && moveCounter < 5) {
                    // The left edge stops the cursor at rowX, column 0.
                    if (Scene.cursorX > BattleScreen.rowX) {
                        Scene.cursorX = Scene.cursorX - 20;
                    }
                } else if (moveCounter > 5) {
                    if (Scene.cursorX > BattleScreen.rowX) {
                        Scene.cursorX = Scene.cursorX - 20;
                    }
                }
                return;
            }
            if (GameScreen2.rightHeld) {
                moveCounter++;
                if (moveCounter % 5 == 1 && moveCounter < 5) {
                    // The right bound lets the cursor reach rowX + (mapCols - 1) * 20, the last
                    // column.
                    if (Scene.cursorX < BattleScreen.rowX + GameScreen.mapCols * 20 - 20) {
                        Scene.cursorX = Scene.cursorX + 20;
                    }
                } else if (moveCounter > 5) {
                    if (Scene.cursorX < BattleScreen.rowX + GameScreen.mapCols * 20 - 20) {
                        Scene.cursorX = Scene.cursorX + 20;
                    }
                }
                return;
            }
            if (GameScreen2.upHeld) {
                moveCounter++;
                if (moveCounter % 5 == 1 && moveCounter < 5) {
                    // Before stepping up, findSelectablePair looks for a group below the cursor in
                    // its column. If it finds one, it switches to fixed-select mode and picks a
                    // tile.
                    findSelectablePair();
                    // cursor up
                    if (Scene.cursorY > BattleScreen.rowY) {
                        Scene.cursorY = Scene.cursorY - 20;
                    }
                } else if (moveCounter > 5) {
                    findSelectablePair();
                    if (Scene.cursorY > BattleScreen.rowY) {
                        Scene.cursorY = Scene.cursorY - 20;
                    }
                }
                return;
            }
            if (GameScreen2.fireHeld) {
                try {
                    moveCounter++;
                    if (moveCounter % 5 == 1 && moveCounter < 5) {
                        // Clearing fireHeld makes fire act once per press. syncGridFromCursor runs
                        // first so that gridCol and gridRow match the cursor when swapTiles reads
                        // them.
                        GameScreen2.fireHeld = false;
                        Scene.syncGridFromCursor();
                        try {
                            // Only the first-press path has its own try here; a failure on the
                            // repeat path is caught by the outer handler.
                            swapTiles();
                        } catch (Exception ex) {
                            System.out.println("------move----- " + ex.toString());
                        }
                    } else if (moveCounter > 5) {
                        GameScreen2.fireHeld = false;
                        Scene.syncGridFromCursor();
                        swapTiles();
                    }
                } catch (Exception ex) {
                    System.out.println("move----- " + ex.toString());
                }
            }
        } else {
            // ----- fixed-select mode: move the selection within its group -----
            if (GameScreen2.downHeld) {
                // In fixed-select mode each press is consumed at once, so the selection moves one
                // tile per press with no auto-repeat.
                GameScreen2.downHeld = false;
                // The first argument is the step sign and the second the axis (0 horizontal, 1
                // vertical). Down is +1 vertical and up is -1 vertical.
                moveSelection((byte) 1, (byte) 1);
                return;
            }
            if (GameScreen2.leftHeld) {
                GameScreen2.leftHeld = false;
                moveSelection((byte) -1, (byte) 0);
                return;
            }
            if (GameScreen2.rightHeld) {
                GameScreen2.rightHeld = false;
                moveSelection((byte) 1, (byte) 0);
                return;
            }
            if (GameScreen2.upHeld) {
                GameScreen2.upHeld = false;
                moveSelection((byte) -1, (byte) 1);
                return;
            }
            if (GameScreen2.fireHeld) {
                GameScreen2.fireHeld = false;
                Scene.syncGridFromCursor();
                // Swaps the selected element with the element directly below it in pixel space,
                // not with the grid cell below the cursor.
                swapTilesUp();
            }
        }
    }

    // =========================================================================
    //  MATCH RESOLUTION  --  scoring, run clearing and group ids
    // =========================================================================

    /**
     * Grid version used after a cursor swap; also selects the tile above
     * the cursor when a run of three or more was made.
     */
    private static void resolveMatchesAt(int col, int row) {
        int matchLeft  = 0, matchRight = 0;
        int matchUp    = 0, matchDown  = 0;

        // The counts leave out the cell itself. Left and right give the same-type neighbours on
        // each side, so a horizontal total of 2 means a run of three.
        matchLeft  = countLeft(col, row);    leftCount  = 0;
        matchRight = countRight(col, row);   rightCount = 0;
        matchUp    = countUp(col, row);      upCount    = 0;
        matchDown  = countDown(col, row);    downCount  = 0;

        int horizontal = matchLeft + matchRight;
        int vertical   = matchUp   + matchDown;

        // A run of three adds 300, four adds 400 and five adds 500; longer runs add nothing from
        // this table. Horizontal and vertical are scored separately, so a cross adds both.
        if (horizontal == 2) { GameScreen.combo += 300; BattleScreen.layoutLabels(); }
        if (horizontal == 3) { GameScreen.combo += 400; BattleScreen.layoutLabels(); }
        if (horizontal == 4) { GameScreen.combo += 500; BattleScreen.layoutLabels(); }
        if (vertical   == 2) { GameScreen.combo += 300; BattleScreen.layoutLabels(); }
        if (vertical   == 3) { GameScreen.combo += 400; BattleScreen.layoutLabels(); }
        if (vertical   == 4) { GameScreen.combo += 500; BattleScreen.layoutLabels(); }

        // Together the three tests hold exactly when matchLeft + matchRight is at least 2, and all
        // of them pass the same arguments. Example: left 1 and right 1 clear three cells, from
        // col-1 to col+1.
        if (matchLeft  >= 2) clearRun(col, row, 0, matchLeft, matchRight);
        else if (matchRight >= 2) clearRun(col, row, 0, matchLeft, matchRight);
        else if (matchLeft  >= 1 && matchRight >= 1) clearRun(col, row, 0, matchLeft, matchRight);

        // The vertical counts were taken before the horizontal clear, so a cell shared by both
        // runs is still cleared in both directions.
        if (matchUp >= 2) clearRun(col, row, 1, matchUp, matchDown);
        else if (matchUp >= 1 && matchDown >= 1) clearRun(col, row, 1, matchUp, matchDown);
        else if (matchDown >= 2) clearRun(col, row, 1, matchUp, matchDown);

        // Called once per resolve even when nothing matched, so the group id advances on every
        // call.
        advanceGroupIds();

        // trigger selection if cursor is on top
        if ((horizontal >= 2 || vertical >= 2)
                && Scene.gridCol == col
                && Scene.gridRow + 1 == row) {
            // The selected group is taken from the linkA of the element just above the resolved
            // cell.
            byte idx = (byte) indexAt(col, row - 1);
            SpriteState e = (SpriteState) ElementBank.elements.elementAt(idx);
            Scene.selectedIndex = idx;
            Scene.selectState = 1;
            Scene.selectedGroup = e.linkA;
        }
    }

    /**
     * Grid-coordinate match resolution used when a dropping element lands.
     * Counts lines and combos, clears runs, advances group IDs.
     * Does NOT handle selection re-trigger.
     */
    private static void resolveMatchesPlain(int col, int row) {
        int matchLeft  = 0, matchRight = 0;
        int matchUp    = 0, matchDown  = 0;

        // dropFalling writes the landing cell's type into tileMeta before calling, so the counts
        // start from that type.
        matchLeft  = countLeft(col, row);    leftCount  = 0;
        matchRight = countRight(col, row);   rightCount = 0;
        matchUp    = countUp(col, row);      upCount    = 0;
        matchDown  = countDown(col, row);    downCount  = 0;

        int horizontal = matchLeft + matchRight;
        int vertical   = matchUp   + matchDown;

        if (horizontal == 2) { GameScreen.combo += 300; BattleScreen.layoutLabels(); }
        if (horizontal == 3) { GameScreen.combo += 400; BattleScreen.layoutLabels(); }
        if (horizontal == 4) { GameScreen.combo += 500; BattleScreen.layoutLabels(); }
        if (vertical   == 2) { GameScreen.combo += 300; BattleScreen.layoutLabels(); }
        if (vertical   == 3) { GameScreen.combo += 400; BattleScreen.layoutLabels(); }
        if (vertical   == 4) { GameScreen.combo += 500; BattleScreen.layoutLabels(); }

        // Same clearing rule as the cursor version: any horizontal or vertical total of 2 or more
        // clears the whole run through (col, row).
        if (matchLeft  >= 2) clearRun(col, row, 0, matchLeft, matchRight);
        else if (matchRight >= 2) clearRun(col, row, 0, matchLeft, matchRight);
        else if (matchLeft  >= 1 && matchRight >= 1) clearRun(col, row, 0, matchLeft, matchRight);

        if (matchUp >= 2) clearRun(col, row, 1, matchUp, matchDown);
        else if (matchUp >= 1 && matchDown >= 1) clearRun(col, row, 1, matchUp, matchDown);
        else if (matchDown >= 2) clearRun(col, row, 1, matchUp, matchDown);

        advanceGroupIds();
    }

    /**
     * Same as resolveMatchesPlain; used when a type-7 element gets a new
     * type at the end of its life cycle.
     */
    private static void resolveMatchesPlainAlt(int col, int row) {
        int matchLeft  = 0, matchRight = 0;
        int matchUp    = 0, matchDown  = 0;

        // finishSpawning stores the new random type in tileMeta before calling, so the counts
        // start from it.
        matchLeft  = countLeft(col, row);    leftCount  = 0;
        matchRight = countRight(col, row);   rightCount = 0;
        matchUp    = countUp(col, row);      upCount    = 0;
        matchDown  = countDown(col, row);    downCount  = 0;

        int horizontal = matchLeft + matchRight;
        int vertical   = matchUp   + matchDown;

        if (horizontal == 2) { GameScreen.combo += 300; BattleScreen.layoutLabels(); }
        if (horizontal == 3) { GameScreen.combo += 400; BattleScreen.layoutLabels(); }
        if (horizontal == 4) { GameScreen.combo += 500; BattleScreen.layoutLabels(); }
        if (vertical   == 2) { GameScreen.combo += 300; BattleScreen.layoutLabels(); }
        if (vertical   == 3) { GameScreen.combo += 400; BattleScreen.layoutLabels(); }
        if (vertical   == 4) { GameScreen.combo += 500; BattleScreen.layoutLabels(); }

        if (matchLeft  >= 2) clearRun(col, row, 0, matchLeft, matchRight);
        else if (matchRight >= 2) clearRun(col, row, 0, matchLeft, matchRight);
        else if (matchLeft  >= 1 && matchRight >= 1) clearRun(col, row, 0, matchLeft, matchRight);

        if (matchUp >= 2) clearRun(col, row, 1, matchUp, matchDown);
        else if (matchUp >= 1 && matchDown >= 1) clearRun(col, row, 1, matchUp, matchDown);
        else if (matchDown >= 2) clearRun(col, row, 1, matchUp, matchDown);

        advanceGroupIds();
    }

    /**
     * Pixel-coordinate version (used by swapTilesUp).
     */
    private static void resolveMatchesPx(int px, int py) {
        int matchLeft  = 0, matchRight = 0;
        int matchUp    = 0, matchDown  = 0;

        // The counts read element types by scanning the list at exact pixel positions. (px, py)
        // must therefore be an element's x and y, including its 4-pixel offset in the cell.
        matchLeft  = countLeftPx(px, py);    leftCount  = 0;
        matchRight = countRightPx(px, py);   rightCount = 0;
        matchUp    = countUpPx(px, py);      upCount    = 0;
        matchDown  = countDownPx(px, py);    downCount  = 0;

        int horizontal = matchLeft + matchRight;
        int vertical   = matchUp   + matchDown;

        if (horizontal == 2) { GameScreen.combo += 300; BattleScreen.layoutLabels(); }
        if (horizontal == 3) { GameScreen.combo += 400; BattleScreen.layoutLabels(); }
        if (horizontal == 4) { GameScreen.combo += 500; BattleScreen.layoutLabels(); }
        if (vertical   == 2) { GameScreen.combo += 300; BattleScreen.layoutLabels(); }
        if (vertical   == 3) { GameScreen.combo += 400; BattleScreen.layoutLabels(); }
        if (vertical   == 4) { GameScreen.combo += 500; BattleScreen.layoutLabels(); }

        // clearRunPx also registers a chain bonus for each cleared element, which the grid version
        // does not do.
        if (matchLeft  >= 2) clearRunPx(px, py, 0, matchLeft, matchRight);
        else if (matchRight >= 2) clearRunPx(px, py, 0, matchLeft, matchRight);
        else if (matchLeft  >= 1 && matchRight >= 1) clearRunPx(px, py, 0, matchLeft, matchRight);

        if (matchUp >= 2) clearRunPx(px, py, 1, matchUp, matchDown);
        else if (matchUp >= 1 && matchDown >= 1) clearRunPx(px, py, 1, matchUp, matchDown);
        else if (matchDown >= 2) clearRunPx(px, py, 1, matchUp, matchDown);

        advanceGroupIds();
    }

    // ----- grid-coordinate counting -----

    private static int countLeft(int col, int row) {
        // Each level compares the current cell with its left neighbour and recurses only on a
        // match, so the walk stops at the first different type or at column 0. Example: types 2,
        // 2, 2, 5 in columns 0..3 make countLeft(2, row) count columns 1 and 0 and return 2.
        if (col - 1 >= 0) {
            // Types 6 and above never form runs. An empty cell holds -1, which passes the < 6
            // test, so the start cell must hold a type for the count to mean a run.
            if (metaAt(col, row) == metaAt(col - 1, row) && metaAt(col, row) < 6) {
                leftCount++;
                countLeft(col - 1, row);
            }
        }
        return leftCount;
    }

    private static int countRight(int col, int row) {
        // The width comes from mapColsCopy, the same value spawnElement uses to pick a column.
        if (col + 1 < GameScreen.mapColsCopy) {
            if (metaAt(col, row) == metaAt(col + 1, row) && metaAt(col, row) < 6) {
                rightCount++;
                countRight(col + 1, row);
            }
        }
        return rightCount;
    }

    private static int countUp(int col, int row) {
        if (row - 1 >= 0) {
            if (metaAt(col, row) == metaAt(col, row - 1) && metaAt(col, row) < 6) {
                upCount++;
                countUp(col, row - 1);
            }
        }
        return upCount;
    }

    private static int countDown(int col, int row) {
        // The walk stops at the last row, mapRows - 1.
        if (row + 1 < GameScreen.mapRows) {
            if (metaAt(col, row) == metaAt(col, row + 1) && metaAt(col, row) < 6) {
                downCount++;
                countDown(col, row + 1);
            }
        }
        return downCount;
    }

    // ----- pixel-coordinate counting -----

    private static int countLeftPx(int px, int py) {
        if (px - 20 >= 0) {
            // The -1 test keeps empty positions from matching each other, since typeAt returns -1
            // where no element sits.
            if (typeAt(px, py) != -1
                    && typeAt(px, py) == typeAt(px - 20, py)
                    && typeAt(px, py) < 6) {
                leftCount++;
                countLeftPx(px - 20, py);
            }
        }
        return leftCount;
    }

    private static int countRightPx(int px, int py) {
        // The horizontal bound compares raw pixel x against mapColsCopy * 20.
        if (px + 20 < GameScreen.mapColsCopy * 20) {
            if (typeAt(px, py) != -1
                    && typeAt(px, py) == typeAt(px + 20, py)
                    && typeAt(px, py) < 6) {
                rightCount++;
                countRightPx(px + 20, py);
            }
        }
        return rightCount;
    }

    private static int countUpPx(int px, int py) {
        if (py - 20 >= 0) {
            if (typeAt(px, py) != -1
                    && typeAt(px, py) == typeAt(px, py - 20)
                    && typeAt(px, py) < 6) {
                upCount++;
                countUpPx(px, py - 20);
            }
        }
        return upCount;
    }

    private static int countDownPx(int px, int py) {
        if (py + 20 < GameScreen.mapRows * 20) {
            if (typeAt(px, py) != -1
                    && typeAt(px, py) == typeAt(px, py + 20)
                    && typeAt(px, py) < 6) {
                downCount++;
                countDownPx(px, py + 20);
            }
        }
        return downCount;
    }

    // =========================================================================
    //  RUN CLEARING  --  mark elements dying, push to collapse
    // =========================================================================

    /**
     * Clear a horizontal or vertical run around (col,row).
     *
     * @param col       start column
     * @param row       start row
     * @param direction 0 = horizontal, 1 = vertical
     * @param left      extra count in negative direction
     * @param right     extra count in positive direction
     */
    private static synchronized void clearRun(int col, int row, int direction, int left, int right) {
        // Walks from `left` cells before the origin to `right` cells after it, inclusive. Example:
        // left 2 and right 0 clear col-2, col-1 and col. A cell with no element ends the whole
        // loop, and the remaining cells are left as they were.
        for (int i = -left; i < right + 1; i++) {
            int idx = 0;
            if (direction == 0) {
                // horizontal
                if ((idx = indexAt(col + i, row)) == -1) return;
                // For a horizontal run, everything stacked above each cleared cell is launched,
                // one column at a time.
                dropColumn(col + i, row - 1);
            } else if (direction == 1) {
                // vertical
                if ((idx = indexAt(col, row + i)) == -1) return;
                // For a vertical run, the same stack above the origin row is launched again on
                // every step with the same values, because dropColumnFast follows tileGrid, which
                // still lists those elements.
                dropColumnFast(col, row - 1);
            }
            SpriteState e = (SpriteState) ElementBank.elements.elementAt(idx);
            // speedLimit is the launch speed, and negative values rise in flyElements. Example:
            // speedLimit -10 gives -10 for a horizontal clear and -15 for a vertical one.
            if (direction == 0) e.speed         = GameScreen.speedLimit;
            if (direction == 1) e.speed         = (byte)(GameScreen.speedLimit * 3 / 2);
            // State 3 flies. Frame 2 together with dead set is what convertToFalling later turns
            // into a type-7 placeholder.
            e.state = 3;
            e.frame = 2;
            e.flag++;
            e.dead  = true;
            // ids holds element list indices as decimal strings. updateElementLife drives each
            // listed element's life cycle, and shiftIndices keeps the numbers current.
            ElementBank.ids.addElement("" + idx);
            // Only tileMeta is cleared here; tileGrid keeps the index until rebuildGrid runs.
            GameScreen.tileMeta[e.col][e.row] = -1;
            // A bullet or pickup is added only when the element has none, which a negative index
            // shows.
            if (e.bulletIndex < 0) ProjectileManager.addBullet(e, (byte)0, (byte)0, idx);
            if (e.pickupIndex < 0) ProjectileManager.addPickup(e);
        }
    }

    /** Pixel-coordinate clear run (used after a selection swap). */
    private static synchronized void clearRunPx(int px, int py, int direction, int left, int right) {
        for (int i = -left; i < right + 1; i++) {
            int idx = 0;
            if (direction == 0) {
                // findIndexAtPx scans every element regardless of state, so this also finds
                // elements that tileGrid does not list.
                if ((idx = findIndexAtPx(px + i * 20, py)) == -1) return;
                collectAbove(px + i * 20, py - 20);
            } else if (direction == 1) {
                if ((idx = findIndexAtPx(px, py + i * 20)) == -1) return;
                collectAboveSlow(px, py - 20);
            }
            SpriteState e = (SpriteState) ElementBank.elements.elementAt(idx);
            // A chain counts once per change of group, so cleared members that share linkA add at
            // most one chain step here.
            registerChain(e.linkA);
            BattleScreen.layoutLabels();
            e.state = 3;
            // Horizontal speed scales with the element's flag, which this method does not change.
            // Example: speedLimit -10 and flag 2 give -20, while flag 0 gives 0, so flyElements
            // turns the element to dropping on its next pass.
            if (direction == 0) e.speed         = (byte)(GameScreen.speedLimit * e.flag);
            if (direction == 1) e.speed         = (byte)(GameScreen.speedLimit * 3 / 2);
            e.frame = 2;
            e.dead  = true;
            ElementBank.ids.addElement("" + idx);
            GameScreen.tileMeta[e.col][e.row] = -1;
            if (e.bulletIndex < 0) ProjectileManager.addBullet(e, (byte)0, (byte)0, idx);
            if (e.pickupIndex < 0) ProjectileManager.addPickup(e);
        }
    }

    private static void processFlyingElements() {
        for (int i = 0; i < ElementBank.elements.size(); i++) {
            SpriteState e = (SpriteState) ElementBank.elements.elementAt(i);
            if (e.state == 3) {
                handleFlyCollision(e);
            } else if (e.state == 7) {
                // Any state-7 element present sets the shared launch speed to -10, which later
                // launches through dropColumn, fallTile and the other launch methods then use.
                GameScreen.speedLimit = -10;
                attachToLinked(e);
            }
        }
    }

    /** Count a chain step and award a bonus when the group differs from the last one. */
    private static void registerChain(int group) {
        // Repeated calls for the same group add nothing. Example: after lastAction 2, calls for
        // groups 3, 3 and 4 give two chain steps and 2000 combo.
        if (group != GameScreen.lastAction) {
            GameScreen.lastAction = group;
            GameScreen.chain++;
            GameScreen.shaking = true;
            GameScreen.combo += 1000;
            BattleScreen.layoutLabels();
        }
    }

    // =========================================================================
    //  COLLISION HANDLING
    // =========================================================================

    /**
     * Fly-collision: a state-3 element that meets another element in its
     * column either merges that element's group into its own, or carries
     * an ungrouped element along with it.
     */
    private static synchronized void handleFlyCollision(SpriteState e) {
        for (int k = 0; k < ElementBank.elements.size(); k++) {
            SpriteState c = (SpriteState) ElementBank.elements.elementAt(k);
            // Candidates share e's column and belong to another group; they must be neither
            // settled (state 0) nor in state 7.
            if (e.x == c.x && e.linkA != c.linkA && c.state != 0 && c.state != 7) {
                if (c.linkA > 0) {
                    // Screen y grows downward, so this holds when c is at most one cell above e or
                    // anywhere below it.
                    if (c.y >= e.y - 20) {
                        e.flag++;
                        // With speedLimit -10, integer division gives -6, which makes e rise
                        // faster.
                        e.speed += GameScreen.speedLimit * 2 / 3;
                        // Merges c's whole group into e's and gives every member e's speed and
                        // flag. Once the first member takes e's group, lastAction equals it, so
                        // later registerChain calls in this loop add nothing.
                        for (int j = 0; j < ElementBank.elements.size(); j++) {
                            SpriteState d = (SpriteState) ElementBank.elements.elementAt(j);
                            if (d.linkA == c.linkA) {
                                d.linkA = e.linkA;
                                d.speed = e.speed;
                                d.flag  = e.flag;
                                registerChain(d.linkA);
                            } else if (d.linkA == e.linkA) {
                                registerChain(d.linkA);
                                d.speed = e.speed;
                                d.flag  = e.flag;
                            }
                        }
                    }
                } else if (c.linkA < 0) {
                    // An element with negative linkA is carried along: it is snapped one cell
                    // above e and put in flight with e's speed and group. A linkA of 0 matches
                    // neither branch.
                    if (c.y >= e.y - 20) {
                        e.speed += GameScreen.gravity;
                        c.y       = e.y - 20;
                        c.state   = 3;
                        c.speed   = e.speed;
                        c.linkA   = e.linkA;
                        // Copies e's state, speed and flag to every member of e's group, which now
                        // includes c.
                        for (int j = 0; j < ElementBank.elements.size(); j++) {
                            SpriteState d = (SpriteState) ElementBank.elements.elementAt(j);
                            if (d.linkA == e.linkA) {
                                d.state = e.state;
                                d.speed = e.speed;
                                d.flag  = e.flag;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A state-7 element that reaches its linked element joins that
     * element's group; if the linked element has no link of its own,
     * both start dropping (state 6).
     */
    private static void attachToLinked(SpriteState e) {
        for (int k = 0; k < ElementBank.elements.size(); k++) {
            SpriteState c = (SpriteState) ElementBank.elements.elementAt(k);
            // Only the element whose list index equals e.linkB matches, in the same column. e must
            // have risen to within one cell below it, since y grows downward.
            if (e.x == c.x && c.state != 0 && e.linkB == k
                    && e.y <= c.y + 20) {
                e.linkA   = c.linkA;
                // e is placed 30 pixels below c, half a cell lower than the exact stacking that
                // linkToNearest uses.
                e.y        = c.y + 20 + 10;
                e.speed    = c.speed;
                // When c has no link of its own, both switch to dropping and dropFalling takes
                // over.
                if (c.linkB < 0) {
                    c.state  = 6;
                    e.state  = 6;
                }
            }
        }
    }

    /**
     * Check if an element higher up in the same column is in state 7.
     */
    private static boolean isBlockedBelow(SpriteState e) {
        for (int k = 0; k < ElementBank.elements.size(); k++) {
            SpriteState c = (SpriteState) ElementBank.elements.elementAt(k);
            // Only unsettled elements higher in the same column (smaller y) are checked.
            if (e.x == c.x && c.state != 0 && e.y > c.y) {
                if (c.state == 7) return true;
            }
        }
        return false;
    }

    /**
     * Find the lowest moving element of another group in the same column
     * and link to it.
     */
    private static void linkToNearest(SpriteState e) {
        int bestY = -1;
        byte  bestIdx = -1;
        // Keeps the candidate with the largest y: the lowest unsettled element of another group in
        // e's column. bestY starts at -1, so any on-screen y beats it.
        for (byte k = 0; k < ElementBank.elements.size(); k++) {
            SpriteState c = (SpriteState) ElementBank.elements.elementAt(k);
            if (e.x == c.x && c.state != 0
                    && c.y > bestY
                    && c.linkA != e.linkA
                    && bestIdx != k) {
                bestY   = c.y;
                bestIdx = k;
            }
        }
        if (bestIdx != -1) {
            // The link is recorded even when e is not yet close enough to join; attachToLinked
            // uses it later.
            e.linkB = bestIdx;
            SpriteState c = (SpriteState) ElementBank.elements.elementAt(bestIdx);
            // If e is already within one cell below c, it joins c's group at once and is stacked
            // exactly one cell below.
            if (e.y <= c.y + 20) {
                e.linkA = c.linkA;
                e.y      = c.y + 20;
                e.speed  = c.speed;
            }
        }
    }

    // =========================================================================
    //  SELECTION & HIGHLIGHT
    // =========================================================================

    /**
     * Find a tile that is above an existing group and allow the cursor
     * to jump directly to it.
     */
    private static void findSelectablePair() {
        int maxY    = 0;
        for (byte j = 0; j < ElementBank.elements.size(); j++) {
            SpriteState e = (SpriteState) ElementBank.elements.elementAt(j);
            // Element x carries a 4-pixel offset inside its cell, so e.x - 4 is the cell edge the
            // cursor uses. Only grouped elements below the cursor count, and once a pick sets
            // selectState to 1, no further picks happen in this scan.
            if (e.x - 4 == Scene.cursorX && e.linkA > 0
                    && Scene.cursorY < e.y && Scene.selectState != 1) {
                // maxY is the running largest y among the elements seen so far, so the tile chosen
                // depends on list order.
                if (e.y >= maxY) maxY = e.y;
                for (byte k = 0; k < ElementBank.elements.size(); k++) {
                    SpriteState c = (SpriteState) ElementBank.elements.elementAt(k);
                    // Picks the group member one cell above maxY in the cursor column. Example:
                    // members at y 104 and 124, seen in that order, first give maxY 104 (no member
                    // at 84), then 124, which picks the member at 104.
                    if (maxY == c.y + 20
                            && Scene.cursorX == c.x - 4
                            && e.linkA == c.linkA) {
                        Scene.selectState = 1;
                        Scene.selectedIndex = k;
                        Scene.selectedGroup = c.linkA;
                    }
                }
            }
        }
    }

    /**
     * Move the selection to the next tile in a given direction,
     * if it is part of the same group and not out of bounds.
     */
    private static void moveSelection(byte amount, byte direction) {
        int maxY    = 0;
        int maxX    = 0;
        // minY and minX start at 500, so group coordinates of 500 or more never lower them.
        int minY    = 500;
        int minX    = 500;
        SpriteState sel = (SpriteState) ElementBank.elements.elementAt(Scene.selectedIndex);
        // The first pass finds the bounding box of the selected element's group.
        for (byte j = 0; j < ElementBank.elements.size(); j++) {
            SpriteState e = (SpriteState) ElementBank.elements.elementAt(j);
            if (e.linkA == sel.linkA) {
                if (e.y > maxY) maxY = e.y;
                if (e.x > maxX) maxX = e.x;
                if (e.y < minY) minY = e.y;
                if (e.x < minX) minX = e.x;
            }
        }
        // sel stays fixed for the whole scan, and changing selectedIndex does not move it, so one
        // call steps at most one tile.
        for (byte j = 0; j < ElementBank.elements.size(); j++) {
            SpriteState e = (SpriteState) ElementBank.elements.elementAt(j);
            switch (direction) {
                case 0: // horizontal
                    switch (amount) {
                        case -1:
                            if (sel.col > 0 && sel.y == e.y) {
                                // Inside the group's span, whatever element sits one cell left on
                                // the same row is selected. At the group's left edge the selection
                                // is released and the touch point moves one cell left.
                                if (sel.x > minX) {
                                    if (sel.x == e.x + 20) {
                                        Scene.selectedIndex = j;
                                    }
                                } else {
                                    // The -1 guard stops the release from running again for later
                                    // elements in the scan.
                                    if (Scene.selectedIndex != -1) {
                                        Scene.selectedIndex = -1;
                                        Scene.touchX -= 20;
                                        Scene.selectedGroup = -1;
                                        Scene.selectState = 0;
                                        Scene.releaseSelection();
                                    }
                                }
                            }
                            break;
                        case 1:
                            // Mirror of the left case, bounded by the last column and the group's
                            // right edge.
                            if (sel.col < GameScreen.mapCols - 1
                                    && sel.y == e.y) {
                                if (sel.x < maxX) {
                                    if (sel.x == e.x - 20) {
                                        Scene.selectedIndex = j;
                                    }
                                } else {
                                    if (Scene.selectedIndex != -1) {
                                        Scene.selectedIndex = -1;
                                        Scene.touchX += 20;
                                        Scene.selectedGroup = -1;
                                        Scene.selectState = 0;
                                        Scene.releaseSelection();
                                    }
                                }
                            }
                            break;
                    }
                    break;
                case 1: // vertical
                    switch (amount) {
                        case -1:
                            // Vertical steps pick any element one cell above or below in the same
                            // column. The minY/maxY test always holds for sel, since sel belongs
                            // to the group, so this axis never releases the selection.
                            if (sel.x == e.x && sel.y >= minY
                                    && sel.y <= maxY
                                    && sel.y == e.y + 20) {
                                Scene.selectedIndex = j;
                            }
                            break;
                        case 1:
                            if (sel.x == e.x && sel.y >= minY
                                    && sel.y <= maxY
                                    && sel.y == e.y - 20) {
                                Scene.selectedIndex = j;
                            }
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Drop the selection once the selected element has settled (state 0).
     */
    private static void clearStaleSelection() {
        if (Scene.selectedIndex != -1) {
            SpriteState e = (SpriteState) ElementBank.elements.elementAt(Scene.selectedIndex);
            // Unlike the other release paths, this one does not call releaseSelection.
            if (e.state == 0) {
                Scene.selectedGroup = -1;
                Scene.selectedIndex = -1;
                Scene.selectState = 0;
            }
        }
    }

    /**
     * Update touchX / touchY to follow the selected element.
     */
    private static synchronized void updateDragPosition() {
        if (Scene.selectedIndex != -1) {
            SpriteState sel = (SpriteState) ElementBank.elements.elementAt(Scene.selectedIndex);
            // Taking off the 4-pixel offset turns the element position back into its cell corner.
            Scene.touchX = sel.x - 4;
            Scene.touchY = sel.y - 4;
            // Reaching within one row of firstRowY drops the selection; checkDestroy removes
            // elements above that line.
            if (Scene.touchY <= GameScreen.firstRowY + 20) {
                Scene.selectedGroup = -1;
                Scene.selectedIndex = -1;
                Scene.selectState   = 0;
                Scene.releaseSelection();
            }
        }
    }

    // =========================================================================
    //  ADVANCE GROUP IDS  --  cycles through 1..8
    // =========================================================================
    private static void advanceGroupIds() {
        // Cycles through 1..8: 8 wraps to 1 and a starting 0 becomes 1, so id 0 is never handed
        // out.
        if (ElementBank.groupCounter < 8) {
            ElementBank.groupCounter++;
        } else {
            ElementBank.groupCounter = 1;
        }
        for (int i = 0; i < ElementBank.elements.size(); i++) {
            SpriteState e = (SpriteState) ElementBank.elements.elementAt(i);
            // Only flying (state 3) or state-7 elements still in group 0 get the new id. Settled
            // elements keep group 0, which dropFalling sets on landing.
            if ((e.linkA == 0 && e.state == 3) || (e.state == 7 && e.linkA == 0)) {
                e.linkA = ElementBank.groupCounter;
            }
        }
    }

    // =========================================================================
    //  COLUMN LAUNCH  --  elements above a cleared run start flying
    // =========================================================================

    /**
     * Recursively launch every element at and above (col, row) in the grid.
     */
    private static void dropColumn(int col, int row) {
        int idx = 0;
        // The recursion climbs one row at a time and stops at the first cell with no tileGrid
        // index.
        if ((idx = indexAt(col, row)) != -1) {
            SpriteState e = (SpriteState) ElementBank.elements.elementAt(idx);
            e.speed = GameScreen.speedLimit;
            e.state = 3;
            // Only tileMeta is cleared; tileGrid keeps the index until rebuildGrid runs.
            GameScreen.tileMeta[e.col][e.row] = -1;
            dropColumn(col, row - 1);
        }
    }

    /** Variant with 3/2 speed (used by vertical runs). */
    private static void dropColumnFast(int col, int row) {
        int idx = 0;
        if ((idx = indexAt(col, row)) != -1) {
            SpriteState e = (SpriteState) ElementBank.elements.elementAt(idx);
            // Example: speedLimit -10 gives -15, cast to byte.
            e.speed = (byte)(GameScreen.speedLimit * 3 / 2);
            e.state = 3;
            GameScreen.tileMeta[e.col][e.row] = -1;
            dropColumnFast(col, row - 1);
        }
    }

    /** Pixel-space: launch and mark dying every element stacked at and above (px, py). */
    private static void collectAbove(int px, int py) {
        int idx = 0;
        if ((idx = findIndexAtPx(px, py)) != -1) {
            SpriteState e = (SpriteState) ElementBank.elements.elementAt(idx);
            // flag is raised before the speed is set, so each repeated launch is faster. Example:
            // speedLimit -10 with flag 0 gives -10, and with flag 1 gives -20.
            e.flag++;
            BattleScreen.layoutLabels();
            e.state  = 3;
            e.speed  = (byte)(GameScreen.speedLimit * e.flag);
            e.frame  = 2;
            e.dead   = true;
            ElementBank.ids.addElement("" + idx);
            GameScreen.tileMeta[e.col][e.row] = -1;
            if (e.bulletIndex < 0) ProjectileManager.addBullet(e, (byte)0, (byte)0, idx);
            if (e.pickupIndex < 0) ProjectileManager.addPickup(e);
            // Recurses one cell up until a pixel position holds no element.
            collectAbove(px, py - 20);
        }
    }

    /** Pixel-space: variant with a fixed 3/2 speed (used by vertical runs). */
    private static void collectAboveSlow(int px, int py) {
        int idx = 0;
        if ((idx = findIndexAtPx(px, py)) != -1) {
            SpriteState e = (SpriteState) ElementBank.elements.elementAt(idx);
            e.flag++;
            BattleScreen.layoutLabels();
            e.state  = 3;
            // Unlike collectAbove, the speed here does not depend on flag, although flag is still
            // raised.
            e.speed  = (byte)(GameScreen.speedLimit * 3 / 2);
            e.frame  = 2;
            e.dead   = true;
            ElementBank.ids.addElement("" + idx);
            GameScreen.tileMeta[e.col][e.row] = -1;
            if (e.bulletIndex < 0) ProjectileManager.addBullet(e, (byte)0, (byte)0, idx);
            if (e.pickupIndex < 0) ProjectileManager.addPickup(e);
            collectAboveSlow(px, py - 20);
        }
    }

    // =========================================================================
    //  GRID  HELPERS
    // =========================================================================

    private static int metaAt(int col, int row) {
        // tileMeta holds the type of each settled cell, or -1 when the cell is empty or cleared.
        return GameScreen.tileMeta[col][row];
    }

    private static int typeAt(int px, int py) {
        // Scans the whole list. If several elements share the position the last one wins, and -1
        // means none is there.
        byte t = -1;
        for (int j = 0; j < ElementBank.elements.size(); j++) {
            SpriteState e = (SpriteState) ElementBank.elements.elementAt(j);
            if (e.x == px && e.y == py) t = e.type;
        }
        return t;
    }

    private static int indexAt(int col, int row) {
        // tileGrid holds element list indices as bytes, or -1 for an empty cell.
        return GameScreen.tileGrid[col][row];
    }

    private static int findIndexAtPx(int px, int py) {
        int idx = -1;
        for (int j = 0; j < ElementBank.elements.size(); j++) {
            SpriteState e = (SpriteState) ElementBank.elements.elementAt(j);
            if (e.x == px && e.y == py) idx = j;
        }
        return idx;
    }

    // =========================================================================
    //  SPAWN & DROP -- new elements fall in from the top
    // =========================================================================

    /**
     * Spawn a new dropped element (state 6) from the top of its column.
     * One new element appears every (interval) ticks.
     */
    private static void spawnElement(int interval) {
        // spawnCounter runs 0..30 and wraps, so only an interval from 0 to 30 can ever match.
        // Example: interval 30 spawns on the 30th tick after a reset.
        spawnCounter = (spawnCounter + 1 >= 31) ? 0 : spawnCounter + 1;
        if (spawnCounter == interval) {
            SpriteState e = new SpriteState();
            e.type    = ElementBank.randomKind();
            // The remainder lies strictly between -mapColsCopy and mapColsCopy, so its absolute
            // value is a valid column.
            e.col     = (byte) Math.abs(ElementBank.random.nextInt() % GameScreen.mapColsCopy);
            // dropFalling rebuilds targetY from the landing row on its first pass. This first
            // value only matters if y already starts at or below it.
            e.targetY = e.row * 20 + BattleScreen.rowY + 4;
            e.x       = e.col * 20 + BattleScreen.rowX + 4;
            e.y       = GameScreen.jumpLimit * 20;                // start high -> will fall down
            e.state   = 6;
            ElementBank.elements.addElement(e);
            // The bullet targets the new element, whose index is the last slot in the list.
            ProjectileManager.addBullet(e, (byte)2, (byte)2, ElementBank.elements.size() - 1);
            spawnCounter = 0;
        }
    }

    /**
     * Rebuild the grid (tileGrid) and update tileMeta from the current
     * elements list.  Must be called whenever states or col/row change.
     */
    private static void rebuildGrid() {
        // Everything is cleared first; then only settled (state 0) elements write their index and
        // type.
        for (int col = 0; col < GameScreen.mapCols; col++) {
            for (int row = 0; row < GameScreen.mapRows; row++) {
                GameScreen.tileGrid[col][row] = -1;
                GameScreen.tileMeta[col][row] = -1;
            }
        }
        for (int j = 0; j < ElementBank.elements.size(); j++) {
            SpriteState e = (SpriteState) ElementBank.elements.elementAt(j);
            if (e.state == 0) {
                GameScreen.tileGrid[e.col][e.row] = (byte) j;
                GameScreen.tileMeta[e.col][e.row] = e.type;
            } else if (e.row + 1 < GameScreen.mapRows) {
                if (GameScreen.tileGrid[e.col][e.row + 1] == -1) {
                    GameScreen.tileGrid[e.col][e.row] = -1;
                    GameScreen.tileMeta[e.col][e.row] = -1;
                }
            }
        }
    }

    /**
     * Find where an element that starts at (col, row) should land.
     */
    public static int findLandingRow(int col, int row) {
        // Walks down from (col, row) through empty cells and returns the row above the first
        // filled one. Example: with mapRows 10 and rows 7..9 filled, a start at row 0 gives 6; an
        // empty column gives 9; a filled start cell gives row - 1.
        int type = metaAt(col, row);
        if (type != -1) {
            landingRow = row - 1;
        } else if (row + 1 >= GameScreen.mapRows) {
            // The bottom case returns directly without touching landingRow; the level above then
            // stores the value there.
            return GameScreen.mapRows - 1;
        } else {
            landingRow = findLandingRow(col, row + 1);
        }
        return landingRow;
    }

    // =========================================================================
    //  GRAVITY / DROP  --  elements in state 6 fall
    // =========================================================================

    /** Drop elements in state 6 on each tick. */
    private static void dropFalling() {
        for (int i = 0; i < ElementBank.elements.size(); i++) {
            SpriteState e = (SpriteState) ElementBank.elements.elementAt(i);

            // target landing row
            if (e.state == 6) {
                // The landing row is worked out again from the top of the column on every tick, so
                // cells filled since the element started falling are taken into account.
                if (e.y < e.targetY) {
                    e.row = (byte) findLandingRow(e.col, 0);
                    e.targetY = e.row * 20 + BattleScreen.rowY + 4;
                    // Each step is bonus plus the element's own speed, cut short so y lands
                    // exactly on targetY. Example: y 170, targetY 184, bonus 4 and speed 6 step to
                    // 180, then 184.
                    int maxFall = GameScreen.bonus + e.speed;
                    if (e.targetY - e.y >= maxFall) {
                        e.y += maxFall;
                    } else {
                        e.y += e.targetY - e.y;
                    }
                    updateDragPosition();
                }

                // This is tested right after the move, so an element reaching its target settles
                // in the same tick.
                if (e.y >= e.targetY) {
                    ProjectileManager.removeBullet(e.bulletIndex, e);
                    // Settling clears links and speed and writes the cell into both grids before
                    // matching, since the counts read tileMeta.
                    e.state   = 0;
                    e.linkB   = -1;
                    // The selection is dropped when it belongs to this element's group.
                    if (Scene.selectedGroup == e.linkA) {
                        Scene.selectedGroup = -1;
                        Scene.selectedIndex = -1;
                        Scene.selectState = 0;
                    }
                    e.linkA   = 0;
                    e.speed   = 0;

                    GameScreen.tileGrid[e.col][e.row] = (byte) i;
                    GameScreen.tileMeta[e.col][e.row] = e.type;

                    // landed in the top row: stage failed
                    if (e.row == 0) setStageFailed();

                    // resolve matches at the landing cell
                    resolveMatchesPlain(e.col, e.row);
                }
            }
        }
    }

    // =========================================================================
    //  FLIGHT  --  elements in states 3 and 7 rise, then drop
    // =========================================================================

    private static void flyElements() {
        try {
            // Bullet positions are synced before any element moves this tick.
            ProjectileManager.syncBulletPositions();
        } catch (Exception ex) {
            System.out.println("elementsFly --- ex = " + ex.toString());
        }
        for (int i = 0; i < ElementBank.elements.size(); i++) {
            SpriteState e = (SpriteState) ElementBank.elements.elementAt(i);
            if (e.state == 3 || e.state == 7) {
                updateDragPosition();

                // swapTiles sets visible before a launch. The first flight pass clears it and
                // empties the element's tileMeta cell.
                if (e.visible) {
                    e.visible = false;
                    GameScreen.tileMeta[e.col][e.row] = -1;
                }

                if (e.speed < 0) {
                    // in-between, still rising
                    e.speed += GameScreen.gravity;
                    // Speed is negative while rising, so y shrinks while gravity pulls speed
                    // toward 0. Example: speed -10 with gravity 2 moves up 8, 6, 4 and 2 pixels,
                    // then reaches 0 and turns at the top on the next pass.
                    e.y     += e.speed;
                    ProjectileManager.setPickupY(e.pickupIndex, e.y);
                } else if (e.state == 7) {
                    // state-7 element reached apex -> convert to dropping and fall back
                    e.state          = 6;
                } else {
                    // state-3 element reached apex -> remove its pickup, convert to dropping
                    ProjectileManager.removePickup(e.pickupIndex, e);
                    e.state          = 6;
                    // Only state-3 elements get this bullet kind change; state-7 elements keep
                    // their pickup and bullet as they are.
                    ProjectileManager.setBulletKind(e.bulletIndex, (byte)1, (byte)1);
                }
            }
        }
    }

    // =========================================================================
    //  ELEMENT DESTRUCTION  --  elements past the top line are removed
    // =========================================================================

    /** Remove elements (other than states 6 and 7) whose y is above the given line. */
    private static synchronized void checkDestroy(int topY) {
        // The scan starts at ElementBank.scanStart, so earlier list entries are neither
        // accelerated nor removed here.
        for (int i = ElementBank.scanStart; i < ElementBank.elements.size(); i++) {
            SpriteState e = (SpriteState) ElementBank.elements.elementAt(i);
            // Acceleration runs for every scanned element before the state filter, so falling
            // elements gain speed here.
            accelerateFall(e);
            if (e.state == 6 || e.state == 7) continue;
            // y grows downward, so this removes elements that have risen above topY.
            if (e.y < topY) {
                // The selection is cleared before the removal shifts indices.
                if (i == Scene.selectedIndex) {
                    Scene.selectedGroup = -1;
                    Scene.selectedIndex = -1;
                    Scene.selectState   = 0;
                    Scene.releaseSelection();
                }
                GameScreen.combo += 50;
                BattleScreen.layoutLabels();
                // Removing from the Vector moves every later element down one slot, so each stored
                // index above i must be corrected before anything reads it.
                ElementBank.elements.removeElementAt(i);
                ProjectileManager.removeBullet(e.bulletIndex, e);
                ProjectileManager.removePickup(e.pickupIndex, e);
                // shiftIndices must run before rebuildGrid and clearStaleSelection, which both use
                // list indices.
                shiftIndices(i);
                // progressLevel and the gauge update each count this one removed element.
                progressLevel(1);
                updateGaugeWidth(BattleScreen.imageWidth);
                rebuildGrid();
                clearStaleSelection();
                // Slot i is examined again, since it now holds the element that followed the
                // removed one.
                i--;
            }
        }
    }

    /** Accelerate state-6 falling elements toward bonus speed limit. */
    private static void accelerateFall(SpriteState e) {
        // gravity is added while speed is below bonus, so speed can end above bonus by less than
        // one gravity step. Example: bonus 5 and gravity 2 give 0, 2, 4, 6, then stop.
        if (e.state == 6 && e.speed < GameScreen.bonus) {
            e.speed += GameScreen.gravity;
        }
    }

    /**
     * Shift all element/bullet indices after a removal so references
     * in ElementBank.ids and ProjectileManager bullets stay valid.
     */
    private static void shiftIndices(int removedIndex) {
        // A selectedIndex equal to the removed index has already been cleared by checkDestroy
        // before this runs.
        if (Scene.selectedIndex > removedIndex) {
            Scene.selectedIndex--;
        }
        for (int k = 0; k < ElementBank.ids.size(); k++) {
            String s = (String) ElementBank.ids.elementAt(k);
            int val = SafeParser.parseIntOrDefault(s);
            // Entries for the removed element are dropped, and k steps back so the entry that
            // moved into slot k is not skipped. Larger entries are decremented and stored back as
            // strings. Example: removing 3 turns "2", "3", "5" into "2", "4".
            if (val == removedIndex) {
                ElementBank.ids.removeElementAt(k);
                k--;
            } else if (val > removedIndex) {
                val--;
                ElementBank.ids.setElementAt(val + "", k);
            }
        }
        for (int k = 0; k < ProjectileManager.bullets.size(); k++) {
            Projectile b = (Projectile) ProjectileManager.bullets.elementAt(k);
            // Bullet targets above the removed index move down by one.
            if (b.targetIndex > removedIndex) b.targetIndex--;
        }
    }

    /** After removing a bullet, fix up bulletIndex references. */
    public static void onBulletRemoved(int removedBulletIndex) {
        for (int k = 0; k < ElementBank.elements.size(); k++) {
            SpriteState e = (SpriteState) ElementBank.elements.elementAt(k);
            // Every element whose bulletIndex is at or above the removed slot is decremented, and
            // negative indices stay as they are. Example: removing bullet 2 turns indices 1, 2, 5
            // into 1, 1, 4.
            if (removedBulletIndex <= e.bulletIndex) {
                e.bulletIndex--;
            }
        }
    }

    /** After removing a pickup, fix up pickupIndex references. */
    public static void onPickupRemoved(int removedPickupIndex) {
        for (int k = 0; k < ElementBank.elements.size(); k++) {
            SpriteState e = (SpriteState) ElementBank.elements.elementAt(k);
            // Same rule as onBulletRemoved, applied to pickupIndex.
            if (removedPickupIndex <= e.pickupIndex) {
                e.pickupIndex--;
            }
        }
    }

    // =========================================================================
    //  ELEMENT LIFETIME UPDATES
    // =========================================================================

    /** Update bullet lifespans and remove dead projectiles. */
    private static void updateBullets() {
        for (byte i = 0; i < ProjectileManager.bullets.size(); i++) {
            Projectile b = (Projectile) ProjectileManager.bullets.elementAt(i);
            // Life counts down to 0, and a bullet at 0 is removed on the following tick. A
            // negative life is never changed, so such bullets stay.
            if (b.life > 0) {
                b.life--;
            } else if (b.life > -1) {
                // The loop index is not stepped back, so the bullet that moves into slot i waits
                // until the next tick.
                ProjectileManager.removeBulletAt(i);
            }
        }
    }

    // =========================================================================
    //  TILE SWAP  --  cursor swap between two adjacent tiles
    // =========================================================================

    /** Swap tile at cursor with the one below it. */
    private static void swapTiles() {
        // Rebuilding first makes tileGrid list only settled elements, at their current indices.
        rebuildGrid();
        // A is the synced cursor cell and B is the cell below it; the cursor's bottom bound keeps
        // that row on the grid.
        byte idxA = GameScreen.tileGrid[Scene.gridCol][Scene.gridRow];
        byte idxB = GameScreen.tileGrid[Scene.gridCol][Scene.gridRow + 1];
        if (idxA > -1) {
            SpriteState a = (SpriteState) ElementBank.elements.elementAt(idxA);
            SpriteState b = (SpriteState) ElementBank.elements.elementAt(idxB);

            // A type-7 placeholder carries its life-cycle state in frame, dead and hp, so those
            // move with the type. The ids entry is then pointed at the element that now holds the
            // placeholder, so updateElementLife follows it.
            if (a.type == 7 || b.type == 7) {
                byte tmpType = a.type; a.type = b.type; b.type = tmpType;
                byte tmpFrame = a.frame; a.frame = b.frame; b.frame = tmpFrame;
                boolean tmpDead = a.dead; a.dead = b.dead; b.dead = tmpDead;
                byte tmpHp = a.hp; a.hp = b.hp; b.hp = tmpHp;

                // update dead-element ID list if a type-7 element was swapped
                if (a.type == 7) {
                    // After the swap A holds the placeholder, so the entry that named B now names
                    // A.
                    for (int k = 0; k < ElementBank.ids.size(); k++) {
                        String ks = (String) ElementBank.ids.elementAt(k);
                        int kv = SafeParser.parseIntOrDefault(ks);
                        if (kv == idxB) {
                            ks = idxA + "";
                            ElementBank.ids.setElementAt(ks, k);
                        }
                    }
                } else if (b.type == 7) {
                    for (int k = 0; k < ElementBank.ids.size(); k++) {
                        String ks = (String) ElementBank.ids.elementAt(k);
                        int kv = SafeParser.parseIntOrDefault(ks);
                        if (kv == idxA) {
                            ks = idxB + "";
                            ElementBank.ids.setElementAt(ks, k);
                        }
                    }
                }
            } else {
                // Otherwise only the types trade places; both elements stay at their positions.
                byte tmpType = a.type; a.type = b.type; b.type = tmpType;
            }

            // tileMeta is refreshed before matching, since the counts read it.
            GameScreen.tileMeta[Scene.gridCol][Scene.gridRow] = a.type;
            GameScreen.tileMeta[Scene.gridCol][Scene.gridRow + 1] = b.type;

            // Both cells are resolved; only the lower one can trigger the selection in
            // resolveMatchesAt.
            resolveMatchesAt(Scene.gridCol, Scene.gridRow);
            resolveMatchesAt(Scene.gridCol, Scene.gridRow + 1);
        } else if (idxB > -1) {
            SpriteState c = (SpriteState) ElementBank.elements.elementAt(indexAt(Scene.gridCol, Scene.gridRow + 1));
            if (!isBlockedBelow(c)) {
                // Setting visible makes flyElements clear the tile's tileMeta cell on its first
                // pass.
                c.visible = true;
                fallTile(Scene.gridCol, Scene.gridRow + 1);
            }
        }
    }

    /** Swap the selected element with the one below it. */
    private static void swapTilesUp() {
        byte idxA = Scene.selectedIndex;
        SpriteState a = (SpriteState) ElementBank.elements.elementAt(idxA);
        // B is found in pixel space directly below the selected element, so it need not be
        // settled.
        int idxB = findIndexAtPx(a.x, a.y + 20);
        if (idxA > -1 && idxB > -1) {
            SpriteState b = (SpriteState) ElementBank.elements.elementAt(idxB);

            if (a.type == 7 || b.type == 7) {
                byte tmpType = a.type; a.type = b.type; b.type = tmpType;
                byte tmpFrame = a.frame; a.frame = b.frame; b.frame = tmpFrame;
                boolean tmpDead = a.dead; a.dead = b.dead; b.dead = tmpDead;
                byte tmpHp = a.hp; a.hp = b.hp; b.hp = tmpHp;

                if (a.type == 7) {
                    for (int k = 0; k < ElementBank.ids.size(); k++) {
                        String ks = (String) ElementBank.ids.elementAt(k);
                        int kv = SafeParser.parseIntOrDefault(ks);
                        if (kv == idxB) {
                            ks = idxA + "";
                            ElementBank.ids.setElementAt(ks, k);
                        }
                    }
                } else if (b.type == 7) {
                    for (int k = 0; k < ElementBank.ids.size(); k++) {
                        String ks = (String) ElementBank.ids.elementAt(k);
                        int kv = SafeParser.parseIntOrDefault(ks);
                        if (kv == idxA) {
                            ks = idxB + "";
                            ElementBank.ids.setElementAt(ks, k);
                        }
                    }
                }
            } else {
                byte tmpType = a.type; a.type = b.type; b.type = tmpType;
            }

            // Both positions are resolved by pixel, with a at its own position and the cell below
            // it.
            resolveMatchesPx(a.x, a.y);
            resolveMatchesPx(a.x, a.y + 20);
        }
    }

    /** Launch the tile at (col, row) as a state-7 element with a new group. */
    private static void fallTile(int col, int row) {
        int idx = 0;
        if ((idx = indexAt(col, row)) > -1) {
            SpriteState e = (SpriteState) ElementBank.elements.elementAt(idx);
            e.state = 7;
            // The launch uses the shared speedLimit, which processFlyingElements may have set to
            // -10.
            e.speed = GameScreen.speedLimit;
            // advanceGroupIds also gives the new id to any flying or state-7 element still in
            // group 0; e then takes that id explicitly.
            advanceGroupIds();
            e.linkA = ElementBank.groupCounter;
            try {
                // linkToNearest may replace the group at once when e is already within one cell of
                // the lowest unsettled element of another group in its column.
                linkToNearest(e);
            } catch (Exception ex) {
                System.out.println("------move----- " + ex.toString());
            }
            GameScreen.tileMeta[e.col][e.row] = -1;
        }
    }

    // =========================================================================
    //  PROGRESS & STAGE  --  level gauge control
    // =========================================================================

    /** Count a tally pushed out against the general's life. */
    private static void progressLevel(int amount) {
        // A lifeTotal of -1 turns the life gauge off entirely.
        if (GameScreen.lifeTotal == -1) return;
        // The stage clears on the removal after lifeLost reaches lifeTotal. Example: with
        // lifeTotal 3, three removals bring lifeLost to 3, and the fourth clears the stage.
        if (GameScreen.lifeLost < GameScreen.lifeTotal) {
            GameScreen.lifeLost += amount;
        } else {
            setStageCleared();
        }
    }

    /** Stage completed. */
    private static void setStageCleared() {
        GameScreen2.paused = true;
        // outcome 1 marks a cleared stage and 2 a failed one; both pause the game.
        GameScreen.outcome = 1;
    }

    /** Stage failed. */
    private static void setStageFailed() {
        GameScreen2.paused = true;
        GameScreen.outcome = 2;
    }

    /** Update the visual gauge width based on the remaining life. */
    private static void updateGaugeWidth(int barFullWidth) {
        if (GameScreen.lifeTotal == -1) return;
        // The percent of life left is an integer. Example: lifeTotal 3, lifeLost 1 and width 90
        // give 66 percent, so the bar is 59 pixels.
        int percent = (GameScreen.lifeTotal - GameScreen.lifeLost) * 100 / GameScreen.lifeTotal;
        BattleScreen.barWidth = percent * barFullWidth / 100;
    }

    // =========================================================================
    //  ELEMENTS LIFE CYCLE  --  life / death / rebirth
    // =========================================================================

    /** Update dying / spawning elements. */
    private static void updateElementLife() {
        if (ElementBank.ids.size() < 1) return;
        // ids is walked backward so that finishSpawning removing entry i does not shift entries
        // still to be visited.
        for (int i = ElementBank.ids.size() - 1; i >= 0; i--) {
            String idStr = (String) ElementBank.ids.elementAt(i);
            int id = SafeParser.parseIntOrDefault(idStr);
            // The id is a list index, which shiftIndices keeps current.
            SpriteState e = (SpriteState) ElementBank.elements.elementAt(id);
            try {
                // Conversion runs first, so a newly dead element can start its hp count in the
                // same tick.
                convertToFalling(e);
            } catch (Exception ex) {
                System.out.println("Exception--- elementDeath");
            }
            try {
                finishSpawning(e, i);
            } catch (Exception ex) {
                System.out.println("Exception--- elementBrith");
            }
        }
    }

    /**
     * A dead element in frame 2 becomes a type-7 placeholder in frame 1.
     */
    private static void convertToFalling(SpriteState e) {
        // Only a dead element in frame 2 converts. Clearing dead makes the conversion happen once.
        if (e.frame == 2 && e.dead) {
            e.dead  = false;
            e.hp     = 0;
            e.type   = 7;
            e.frame  = 1;
        }
    }

    /**
     * Once an element in frame 1 has reached its target y, count its hp up
     * to 20, then remove it from the id list and give a type-7 placeholder
     * a new random type.
     */
    private static void finishSpawning(SpriteState e, int index) {
        // Counting waits until y has reached targetY.
        if (e.frame == 1 && e.y >= e.targetY) {
            // hp rises by one per tick, and the tick that finds 20 finishes, so the wait from 0 is
            // 21 ticks.
            if (e.hp < 20) {
                e.hp += 1;
                return;
            }
            // animation complete -> reset state
            if (e.hp >= 20) {
                e.hp       = 0;
                e.frame    = 0;
                // index is this entry's position in ids; it stays valid because the caller walks
                // backward.
                ElementBank.ids.removeElementAt(index);
                // Only placeholders (type above 6) get a new random type. The cell's tileMeta is
                // updated before matching so the counts see it.
                if (e.type > 6) {
                    e.type = ElementBank.randomKind();
                    GameScreen.tileMeta[e.col][e.row] = e.type;
                    resolveMatchesPlainAlt(e.col, e.row);
                }
            }
        }
    }
}
