/*
 * Holds one loaded tile map and everything tied to it. loadMap reads tilesets, two tile layers,
 * block flags, layer sprites, background and decor from a pack archive. After one full paint, draw
 * keeps an off-screen buffer that wraps in both axes in step with the camera, repainting only the
 * tile row or column that scrolls into view. Movement goes through tryMove or resolveCollisionAt,
 * which pick a per-direction slide routine that clips the move at the first blocked tile and may
 * nudge a blocked character sideways around a corner. findDirection runs a short best-first grid
 * search over packed node arrays and clears its grid marks afterward. Tile-keyed script tables
 * (which can be pushed and popped), triggers and pickups are saved and restored by writeMap and
 * readMap in matching order, and loadMap must run before any drawing or movement call because it
 * allocates the grids.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions are in pixels with 16-pixel square tiles, so x >> 4 gives a tile column and tile << 4
 * its left edge; every per-tile array is column-major, indexed as columnStart[tileX] + tileY.
 */
public final class TileMap
{

    /**
     * Reads bits 16 to 23 of a node's packed position; the byte cast makes columns above 127 read
     * back negative.
     */
    private byte getNodeX(int node)
    {
        return (byte)(nodePos[node] >> 16 & 0xff);
    }

    /**
     * Tries to nudge a blocked character one moveSpeed step sideways around a corner by rewriting
     * destX and destY, and leaves them untouched when no nudge fits. It acts only when stepPhase
     * is 1 and the character already stands at its destination along the axis it faces, which is
     * how the slide routines report a step that made no progress.
     */
    private void resolveCollision(Character character)
    {
        int target = 0;
        if(character.stepPhase != 1 || character.worldX != character.destX && (character.direction == Character.DIR_LEFT || character.direction == Character.DIR_RIGHT) || character.worldY != character.destY && (character.direction == Character.DIR_UP || character.direction == Character.DIR_DOWN))
            target = 0;
        else
        {
            int x = character.worldX;
            int y = character.worldY;
            int tileX = x >> 4;
            int tileY = y >> 4;
            // Border tiles are excluded so that the diagonal probes at tileX ± 1 and tileY ± 1
            // below stay inside the map.
            if(tileX > 0 && tileY > 0 && tileX < widthTiles - 1 && tileY < heightTiles - 1)
            {
                // Each probe end is clamped to the map's pixel range; for example y 10 with
                // moveSpeed 16 gives minY 0 rather than -6.
                int top = y - character.moveSpeed;
                int minY = top >= 0 ? top : 0;
                int bottom = y + character.moveSpeed;
                int maxY = bottom <= heightPixels ? bottom : heightPixels;
                int left = x - character.moveSpeed;
                int minX = left >= 0 ? left : 0;
                int right = x + character.moveSpeed;
                int maxX = right <= widthPixels ? right : widthPixels;
                // A side counts as open only if every tile from the character to the probe end is
                // walkable and the sprite manager also accepts the character.
                boolean canUp = isLineClear(character.worldX, character.worldY, x, minY, 0) && SpriteManager.getInstance().resolveCollision(character);
                boolean canDown = isLineClear(character.worldX, character.worldY, x, maxY, 1) && SpriteManager.getInstance().resolveCollision(character);
                boolean canLeft = isLineClear(character.worldX, character.worldY, minX, y, 2) && SpriteManager.getInstance().resolveCollision(character);
                boolean canRight = isLineClear(character.worldX, character.worldY, maxX, y, 3) && SpriteManager.getInstance().resolveCollision(character);
                // Zero means no nudge was chosen. When both sides qualify, the second test in each
                // case wins: right over left when facing vertically, up over down when facing
                // horizontally.
                int newX = 0;
                int newY = 0;
                // Blocked straight ahead: try to slip around the corner sideways
                switch(character.direction)
                {
                // A sideways nudge needs both the open side and the diagonal tile ahead on that
                // side to be walkable, so the character only slips toward a gap it can then walk
                // through.
                case Character.DIR_UP:
                    boolean upLeft = isWalkable(tileX - 1, tileY - 1);
                    boolean upRight = isWalkable(tileX + 1, tileY - 1);
                    if(canLeft && upLeft)
                    {
                        newX = character.worldX - character.moveSpeed;
                        newY = character.worldY;
                    }
                    if(canRight && upRight)
                    {
                        newX = character.worldX + character.moveSpeed;
                        newY = character.worldY;
                    }
                    break;

                case Character.DIR_DOWN:
                    boolean downLeft = isWalkable(tileX - 1, tileY + 1);
                    boolean downRight = isWalkable(tileX + 1, tileY + 1);
                    if(canLeft && downLeft)
                    {
                        newX = character.worldX - character.moveSpeed;
                        newY = character.worldY;
                    }
                    if(canRight && downRight)
                    {
                        newX = character.worldX + character.moveSpeed;
                        newY = character.worldY;
                    }
                    break;

                // Labels 2 and 3 are the horizontal direction codes; here the vertical nudge is
                // checked against the diagonal tiles one column ahead of the character.
                case 2:
                    boolean leftDown = isWalkable(tileX - 1, tileY + 1);
                    boolean leftUp = isWalkable(tileX - 1, tileY - 1);
                    if(canDown && leftDown)
                    {
                        newY = character.worldY + character.moveSpeed;
                        newX = character.worldX;
                    }
                    if(canUp && leftUp)
                    {
                        newY = character.worldY - character.moveSpeed;
                        newX = character.worldX;
                    }
                    break;

                case 3:
                    boolean rightUp = isWalkable(tileX + 1, tileY - 1);
                    boolean rightDown = isWalkable(tileX + 1, tileY + 1);
                    if(canDown && rightDown)
                    {
                        newY = character.worldY + character.moveSpeed;
                        newX = character.worldX;
                    }
                    if(canUp && rightUp)
                    {
                        newY = character.worldY - character.moveSpeed;
                        newX = character.worldX;
                    }
                    break;
                }
                // The packed target keeps newX in the high half and newY in the low 16 bits; for
                // example (40, 72) packs to 2621512 and unpacks back to 40 and 72. A packed 0
                // stands for no change, so a nudge to (0, 0) is never applied.
                if(!SpriteManager.getInstance().canPlaceAt(newX, newY))
                    target = 0;
                else
                    target = newX << 16 | newY;
            } else
            {
                target = 0;
            }
        }
        if(target != 0)
        {
            character.destX = target >> 16;
            character.destY = target & 0xffff;
        }
    }

    /**
     * Moves a character upward toward toY, stopping short of the first blocked tile, and writes
     * the outcome into destX and destY.
     */
    private void slideUpY(Character character, int fromX, int fromY, int toX, int toY)
    {
        int tileX = fromX >> 4;
        int tileY = fromY >> 4;
        int targetTileY = toY >> 4;
        // When fromX sits exactly on a tile edge the character straddles two columns, so both the
        // column left of the edge and the column at it must be open in the target row; otherwise
        // the character stays put and a corner nudge is tried instead.
        if(fromX - (tileX << 4) == 0 && (!isWalkable(fromX - 1 >> 4, targetTileY) || !isWalkable(tileX, targetTileY)))
        {
            character.destX = fromX;
            character.destY = fromY;
            resolveCollision(character);
        } else
        {
            // Scans at most as many tiles as the move spans plus one, climbing while the tile
            // above is walkable. For the hero it also stops on a tile that holds a script entry
            // while no script is running, so the hero halts at interactable tiles.
            int steps = Math.abs(tileY - targetTileY) + 1;
            for(int step = 0; step < steps && isWalkable(tileX, tileY - 1) && !isActorInteractable(character, tileX << 4, tileY << 4); step++)
                tileY--;

            // The farthest allowed y is half the collision box below the top of the last reachable
            // tile. Example: fromY 56, toY 52, tile above blocked, box height 16: tileY stays 3,
            // limit is 48 + 8 = 56, so toY becomes 56, equal to fromY.
            int limit = (tileY << 4) + (character.collisionBox.height() >> 1);
            if(toY < limit)
                toY = limit;
            // No progress during a movement step (stepPhase 1) hands over to resolveCollision,
            // which may turn the blocked step into a sideways slide.
            if(toY == fromY && character.stepPhase == 1)
            {
                character.destX = toX;
                character.destY = toY;
                resolveCollision(character);
            } else
            {
                character.destX = toX;
                character.destY = toY;
            }
        }
    }

    /**
     * Downward counterpart of slideUpY; nextTileY tracks the first tile below that has not yet
     * been accepted.
     */
    private void slideDownY(Character character, int fromX, int fromY, int toX, int toY)
    {
        int tileX = fromX >> 4;
        int tileY = fromY >> 4;
        int targetTileY = toY >> 4;
        if(fromX - (tileX << 4) == 0 && (!isWalkable(fromX - 1 >> 4, targetTileY) || !isWalkable(tileX, targetTileY)))
        {
            character.destX = fromX;
            character.destY = fromY;
            resolveCollision(character);
        } else
        {
            int steps = Math.abs(tileY - targetTileY) + 1;
            int nextTileY = tileY + 1;
            // The script-entry test looks at the tile just accepted (nextTileY - 1), so the hero
            // stops on an interactable tile instead of passing over it.
            for(int step = 0; step < steps && isWalkable(tileX, nextTileY) && !isActorInteractable(character, tileX << 4, nextTileY - 1 << 4); step++)
                nextTileY++;

            // The limit is the bottom pixel row of the last open tile, with no collision-box
            // offset on this side. Example: fromY 60 (tile 3), toY 66, tile 4 blocked: nextTileY
            // stays 4, limit is 63, so toY is cut to 63.
            int limit = (nextTileY << 4) - 1;
            if(toY > limit)
                toY = limit;
            if(toY == fromY && character.stepPhase == 1)
            {
                character.destX = toX;
                character.destY = toY;
                resolveCollision(character);
            } else
            {
                character.destX = toX;
                character.destY = toY;
            }
        }
    }

    /**
     * Horizontal version of slideUpY: on a row edge the target column is checked in both rows the
     * character straddles, and the stop point is half the collision box width right of the last
     * reachable tile's left edge.
     */
    private void slideLeftX(Character character, int fromX, int fromY, int toX, int toY)
    {
        int tileX = fromX >> 4;
        int tileY = fromY >> 4;
        int targetTileX = toX >> 4;
        if(fromY - (tileY << 4) == 0 && (!isWalkable(targetTileX, fromY - 1 >> 4) || !isWalkable(targetTileX, tileY)))
        {
            character.destX = fromX;
            character.destY = fromY;
            resolveCollision(character);
        } else
        {
            int steps = Math.abs(tileX - targetTileX) + 1;
            for(int step = 0; step < steps && isWalkable(tileX - 1, tileY) && !isActorInteractable(character, tileX << 4, tileY << 4); step++)
                tileX--;

            // Example: box width 12, fromX 38 (tile 2), toX 30 with tile 1 blocked: tileX stays 2,
            // limit is 32 + 6 = 38, so toX becomes 38, equal to fromX, and a corner nudge may
            // follow.
            int limit = (tileX << 4) + (character.collisionBox.width() >> 1);
            if(toX < limit)
                toX = limit;
            if(toX == fromX && character.stepPhase == 1)
            {
                character.destX = toX;
                character.destY = toY;
                resolveCollision(character);
            } else
            {
                character.destX = toX;
                character.destY = toY;
            }
        }
    }

    /**
     * Rightward counterpart of slideLeftX, keeping the character's center half a box width left of
     * the first blocked column.
     */
    private void slideRightX(Character character, int fromX, int fromY, int toX, int toY)
    {
        int tileX = fromX >> 4;
        int tileY = fromY >> 4;
        int targetTileX = toX >> 4;
        if(fromY - (tileY << 4) == 0 && (!isWalkable(targetTileX, fromY - 1 >> 4) || !isWalkable(targetTileX, tileY)))
        {
            character.destX = fromX;
            character.destY = fromY;
            resolveCollision(character);
        } else
        {
            int steps = Math.abs(tileX - targetTileX) + 1;
            int nextTileX = tileX + 1;
            for(int step = 0; step < steps && isWalkable(nextTileX, tileY) && !isActorInteractable(character, nextTileX - 1 << 4, tileY << 4); step++)
                nextTileX++;

            // Example: box width 12, fromX 40 (tile 2), toX 46, tile 3 blocked: nextTileX stays 3,
            // limit is 48 - 6 = 42, so toX is cut to 42.
            int limit = (nextTileX << 4) - (character.collisionBox.width() >> 1);
            if(toX > limit)
                toX = limit;
            if(toX == fromX && character.stepPhase == 1)
            {
                character.destX = toX;
                character.destY = toY;
                resolveCollision(character);
            } else
            {
                character.destX = toX;
                character.destY = toY;
            }
        }
    }

    /**
     * Keys are collected in a first pass and removed in a second, so removals never shift indices
     * the scan still walks. Every entry whose script name matches is removed, and no match leaves
     * the table as it was.
     */
    private static void removeByName(ArrayUtil table, String s)
    {
        short keys[] = new short[table.size()];
        int size = table.size();
        int found = 0;
        for(int k = 0; k < size; k++)
            if(((ScriptInterpreter)table.valueAt(k)).scriptName.equals(s))
            {
                keys[found] = table.keyAt(k);
                found++;
            }

        for(int k = 0; k < found; k++)
            table.remove(keys[k]);

    }

    /**
     * Paints one map cell into a 16x16 spot at (x, y), normally inside the window buffer. Layers
     * go top first, then bottom, so bottomTiles ends up over topTiles where both hold a tile.
     */
    private void drawTile(Graphics g, int tileX, int tileY, int x, int y)
    {
        if(!useTileImage)
        {
            if(tileX < 0 || tileY < 0 || tileX >= widthTiles || tileY >= heightTiles)
                return;
            // Rows covered by the background image are left for draw, which paints them directly
            // on screen; the first row below the image is cleared to black before its tiles go on.
            if(backgroundImage >= 0)
            {
                int backgroundRows = ImageBank.getInstance().getImage(backgroundImage).getHeight() / 16;
                if(tileY < backgroundRows)
                {
                    return;
                }
                if(tileY == backgroundRows)
                {
                    g.setColor(0);
                    g.fillRect(x, y, 16, 16);
                }
            }
            drawLayer(g, tileX, tileY, x, y, topTiles);
            drawLayer(g, tileX, tileY, x, y, bottomTiles);
        } else
        {
            // In this mode the background image is cut into the same 16-pixel grid; srcX wraps
            // modulo the image width, so the image repeats horizontally. When a narrow map is
            // centered (cameraOffsetX nonzero), a slice is drawn only if x lies in the range
            // shifted by that offset.
            if(useTileImage && backgroundImage >= 0)
            {
                Image background = ImageBank.getInstance().getImage(backgroundImage);
                int srcY = tileY * 16;
                int srcX = tileX * 16;
                if(srcY < background.getHeight() && (cameraOffsetX == 0 || x >= -cameraOffsetX && x < widthPixels - cameraOffsetX))
                    ResourceUtil.drawImagePart(g, background, x, y, srcX % background.getWidth(), srcY, 16, 16);
            }
            drawLayer(g, tileX, tileY, x, y, topTiles);
            drawLayer(g, tileX, tileY, x, y, bottomTiles);
        }
    }

    /**
     * Draws one cell of a packed layer. Cells stored as -1 have column and row 255 and are
     * skipped. Anchor 20 is Graphics.TOP | LEFT, and any exception from drawing is swallowed so
     * the remaining tiles still draw.
     */
    private void drawLayer(Graphics g, int tileX, int tileY, int x, int y, int layer[])
    {
        if(tileX < 0 || tileY < 0 || tileX >= widthTiles || tileY >= heightTiles)
            return;
        // Packed tile: tileset index, source column, source row, transform
        int tile = layer[columnStart[tileX] + tileY];
        ImageBank cache = ImageBank.getInstance();
        int tileset = tile >> 24 & 0xff;
        int srcColumn = tile >> 16 & 0xff;
        int srcRow = tile >> 8 & 0xff;
        if(srcColumn == 255 || srcRow == 255)
            return;
        int transform = tile & 0xff;
        // Column and row are in tiles; shifting by 4 gives the source pixel offset, for example
        // column 3, row 2 gives (48, 32).
        int srcX = srcColumn << 4;
        int srcY = srcRow << 4;
        try
        {
            ResourceUtil.drawImageClipped(g, cache.getImage(tilesetIds[tileset]), srcX, srcY, 16, 16, transform, x, y, 20);
        } catch(Exception ignored) { }
    }

    /**
     * Walks every tile between the two points' tiles along one axis, keeping the start point's row
     * or column fixed, and returns false at the first blocked tile. The end tile is included, so a
     * probe that ends inside a blocked tile fails. Direction codes other than the four listed
     * return true without checking.
     */
    private boolean isLineClear(int fromX, int fromY, int toX, int toY, int direction)
    {
        boolean clear = false;
        int fromTileX = fromX >> 4;
        int fromTileY = fromY >> 4;
        int toTileX = toX >> 4;
        int toTileY = toY >> 4;
        switch(direction)
        {
        case Character.DIR_UP:
            for(; toTileY <= fromTileY; toTileY++)
                if(!isWalkable(fromTileX, toTileY))
                    return clear;
            break;

        case Character.DIR_DOWN:
            for(; fromTileY <= toTileY; fromTileY++)
                if(!isWalkable(fromTileX, fromTileY))
                    return clear;
            break;

        case Character.DIR_LEFT:
            for(; toTileX <= fromTileX; toTileX++)
                if(!isWalkable(toTileX, fromTileY))
                    return clear;
            break;

        case Character.DIR_RIGHT:
            for(; fromTileX <= toTileX; fromTileX++)
                if(!isWalkable(fromTileX, fromTileY))
                    return clear;
            break;
        }
        return true;
    }

    /**
     * True only for the hero, on a tile that has a script entry, while no script is running or the
     * current one is done.
     */
    private boolean isActorInteractable(Character character, int x, int y)
    {
        return character == Game.hero && getTileEntry(x, y) != null && (Game.currentScript == null || Game.currentScript.isDone());
    }

    /**
     * Bits 8 to 15 of the packed position, with the same signed byte range as getNodeX.
     */
    private byte getNodeY(int node)
    {
        return (byte)(nodePos[node] >> 8 & 0xff);
    }

    // Adds a tile to the open list, which is kept sorted by estimated cost
    private boolean expandNode(int tileX, int tileY, int parent)
    {
        // Returns true only when the goal was already reached before this call, in which case
        // nothing is added. Out-of-map, blocked (value 1), already visited and start tiles are
        // ignored. The goal tile itself is still added, so it becomes a list node.
        boolean alreadyFound = true;
        if(!targetFound)
        {
            if(tileX >= 0 && tileX < widthTiles && tileY >= 0 && tileY < heightTiles)
            {
                if(blockedTiles[columnStart[tileX] + tileY] == 1)
                {
                    alreadyFound = false;
                } else
                {
                    if(getSearchState(tileX, tileY) == goalMarker)
                        targetFound = true;
                    // Any nonzero state other than the goal marker means the tile is the start or
                    // was already visited.
                    if(getSearchState(tileX, tileY) != 0 && getSearchState(tileX, tileY) != goalMarker)
                    {
                        alreadyFound = false;
                    } else
                    {
                        // The cost is only the Manhattan distance to the goal, with no path-length
                        // term, so the list orders tiles by closeness alone; for example tile (4,
                        // 7) with goal (6, 3) costs 2 + 4 = 6.
                        int cost = Math.abs(tileX - goalX) + Math.abs(tileY - goalY);
                        // Visited tiles are tagged with their slot plus 50, which keeps the tag
                        // nonzero and away from the start and goal markers; findDirection clears
                        // these tags after the search.
                        setSearchState(tileX, tileY, openCount + 50);
                        // Position word: x in bits 16-23, y in 8-15, search parent slot in 0-7.
                        // Link word: next slot in 24-31, preceding list slot (read by
                        // getParentNode) in 16-23, both 0xff for none, and cost in 8-15.
                        nodePos[openCount] = (tileX & 0xff) << 16 | (tileY & 0xff) << 8 | parent & 0xff;
                        nodeLinks[openCount] = 0xffff0000 | (cost & 0xff) << 8 | 0;
                        int node = openCount;
                        // The condition is false only for the very first node (openHead and
                        // openCount both 0), which becomes the head at slot 0 without any linking.
                        if(openHead != 0 || openCount != openHead)
                        {
                            int current = openHead;
                            byte currentCost = getNodeCost(current);
                            // A new node whose cost is not above the head's becomes the new head;
                            // otherwise the walk below stops at the first node with a strictly
                            // greater cost, or at the tail.
                            if(currentCost < cost)
                            {
                                boolean atEnd;
                                while(true)
                                {
                                    if(currentCost > cost)
                                    {
                                        atEnd = false;
                                        break;
                                    }
                                    byte next = getNextNode(current);
                                    if(next < 0)
                                    {
                                        atEnd = true;
                                        break;
                                    }
                                    currentCost = getNodeCost(next);
                                    current = next;
                                }
                                int previous;
                                if(!atEnd && getParentNode(current) != -1 && getNextNode(getParentNode(current)) != -1)
                                    previous = getParentNode(current);
                                else
                                    previous = 0;
                                // At the tail the new node is appended after the last node;
                                // otherwise it is linked in before current and takes over openHead
                                // if current was the head.
                                if(atEnd)
                                    previous = current;
                                setNextNode(previous, node);
                                setParentNode(node, previous);
                                if(!atEnd)
                                {
                                    setParentNode(current, node);
                                    setNextNode(node, current);
                                }
                                if(!atEnd && current == openHead)
                                    openHead = node;
                            } else
                            {
                                setNextNode(node, current);
                                setParentNode(current, node);
                                openHead = node;
                            }
                        }
                        // openCount is the next free slot; with at most four additions per step
                        // over 20 steps, a search adds at most 80 nodes, filling slots 0 to 79.
                        openCount++;
                        alreadyFound = false;
                    }
                }
            } else
            {
                alreadyFound = false;
            }
        }
        return alreadyFound;
    }

    /**
     * Slot of the next node in cost order, or -1 (stored as 0xff) at the tail.
     */
    private byte getNextNode(int node)
    {
        return (byte)(nodeLinks[node] >> 24 & 0xff);
    }

    /**
     * Keeps only the low 8 bits, so states live in the signed byte range; the markers -100 and
     * -101 fit directly.
     */
    private void setSearchState(int tileX, int tileY, int state)
    {
        int index = columnStart[tileX] + tileY;
        searchState[index] = (byte)(state & 0xff);
    }

    /**
     * The preceding list node, -1 when none; this is separate from the search parent kept in the
     * low byte of nodePos.
     */
    private byte getParentNode(int node)
    {
        return (byte)(nodeLinks[node] >> 16 & 0xff);
    }

    /**
     * Cost as stored by expandNode in bits 8 to 15.
     */
    private byte getNodeCost(int node)
    {
        return (byte)(nodeLinks[node] >> 8 & 0xff);
    }

    /**
     * Brings the window buffer in line with camera position (x, y), measured against lastX and
     * lastY, which draw sets after each frame. The first call after loadMap paints the whole
     * window from the tile under (x, y) and records the sub-tile offsets.
     */
    private void scrollTo(int x, int y)
    {
        if(!viewInitialized)
        {
            int startTileX = x >> 4;
            int startTileY = y >> 4;
            int drawX = 0;
            for(int column = 0; column < windowCols; column++)
            {
                int tileX = column + startTileX;
                if(tileX >= widthTiles)
                    break;
                int drawY = 0;
                for(int row = 0; row < windowRows; row++)
                {
                    if(row + startTileY >= heightTiles)
                        break;
                    drawTile(windowGraphics, tileX, row + startTileY, drawX, drawY);
                    drawY += 16;
                }

                drawX += 16;
            }

            pixelOffsetX = x - (startTileX << 4);
            pixelOffsetY = y - (startTileY << 4);
            bufferOffsetX = 0;
            bufferOffsetY = 0;
            viewInitialized = true;
            return;
        }
        // scrollOneStep handles one axis and at most one new tile row or column per call, so
        // larger or diagonal moves go through scrollStepwise. Example: lastX 100 to x 110 on the
        // same y is a single step, while x 140 is split up.
        int deltaX = Math.abs(x - lastX);
        int deltaY = Math.abs(y - lastY);
        if(deltaX == 0 || deltaY == 0)
        {
            if(deltaX > 16 || deltaY > 16)
                scrollStepwise(x, y);
            else
            if(deltaX != 0 || deltaY != 0)
                scrollOneStep(x, y);
        } else
        {
            scrollStepwise(x, y);
        }
    }

    /**
     * Removes by moving the last pickup into slot index, so order is not kept and the caller must
     * look at that slot again; all five parallel arrays are moved together so they stay aligned.
     */
    private void removePickup(int index)
    {
        pickupX[index] = pickupX[pickupCount - 1];
        pickupY[index] = pickupY[pickupCount - 1];
        pickups[index] = pickups[pickupCount - 1];
        pickupGroup[index] = pickupGroup[pickupCount - 1];
        pickupTimer[index] = pickupTimer[pickupCount - 1];
        pickupCount--;
    }

    /**
     * Moves along x first, then y, in steps of at most 16 pixels, updating lastX or lastY after
     * each step because scrollOneStep measures movement from them. Example: lastX 0 to x 40 calls
     * scrollOneStep at 16, 32 and 40.
     */
    private void scrollStepwise(int x, int y)
    {
        int stepY = -16;
        int deltaX = Math.abs(x - lastX);
        int deltaY = Math.abs(y - lastY);
        int currentX = lastX;
        int currentY = lastY;
        if(deltaX != 0)
        {
            int stepX = x - currentX <= 0 ? -16 : 16;
            while(x - currentX != 0) 
            {
                if(deltaX < 16)
                    currentX = x;
                else
                    currentX += stepX;
                scrollOneStep(currentX, currentY);
                lastX = currentX;
                deltaX = Math.abs(x - currentX);
            }
        }
        // The y pass runs at the final x, so each step changes only one axis.
        if(deltaY != 0)
        {
            if(y - currentY > 0)
                stepY = 16;
            while(y - currentY != 0) 
            {
                if(deltaY < 16)
                    currentY = y;
                else
                    currentY += stepY;
                scrollOneStep(currentX, currentY);
                lastY = currentY;
                deltaY = Math.abs(y - currentY);
            }
        }
    }

    // Scrolls the wrapping window buffer, redrawing the newly exposed row or column
    private void scrollOneStep(int x, int y)
    {
        // The window buffer wraps in both axes: bufferOffsetX and bufferOffsetY mark where the
        // view's first tile column and row sit in windowImage, and pixelOffsetX and pixelOffsetY
        // (0 to 15) hold the sub-tile shift. The x cases are checked first and only one axis is
        // handled per call.
        viewY = y;
        viewX = x;
        int tileX = x >> 4;
        int tileY = y >> 4;
        int rightTileX = Scene.screenWidth + x >> 4;
        int bottomTileY = Scene.screenHeight + y >> 4;
        if(x > lastX)
        {
            int delta = x - lastX;
            // Within the same tile only the sub-tile offset moves; for example pixelOffsetX 5 plus
            // 8 gives 13 and nothing is redrawn.
            if(pixelOffsetX + delta < 16)
                pixelOffsetX += delta;
            else
            {
                // Crossing a tile edge reuses the buffer column that just left on the left for the
                // map column now entering on the right, then advances bufferOffsetX with
                // wraparound; with windowWidth 192, an offset of 176 becomes 0.
                int nextBufferX = bufferOffsetX + 16;
                int wrappedX = nextBufferX >= windowWidth ? nextBufferX - windowWidth : nextBufferX;
                int columnX = bufferOffsetX;
                // The column is painted in two runs because the buffer also wraps vertically:
                // buffer rows above bufferRow hold the map rows that follow the wrap, the rest
                // start at the view's top tile row. rowShift is 0 while pixelOffsetY stays below
                // 16.
                int rowShift = pixelOffsetY >> 4;
                int bufferRow = bufferOffsetY >> 4;
                int drawY = 0;
                int firstRow = tileY - rowShift + windowRows - bufferRow;
                for(int row = 0; row < bufferRow; row++)
                {
                    drawTile(windowGraphics, rightTileX, row + firstRow, columnX, drawY);
                    drawY += 16;
                }

                int remainingRows = windowRows - bufferRow;
                int startRow = tileY - rowShift;
                for(int row = 0; row < remainingRows; row++)
                {
                    drawTile(windowGraphics, rightTileX, row + startRow, columnX, drawY);
                    drawY += 16;
                }

                // Example: pixelOffsetX 10 moved by 8 reaches 18, so one column is redrawn and the
                // offset becomes 2.
                pixelOffsetX = pixelOffsetX + delta - 16;
                bufferOffsetX = wrappedX;
            }
        } else
        if(x < lastX)
        {
            int delta = lastX - x;
            if(pixelOffsetX - delta >= 0)
                pixelOffsetX -= delta;
            else
            {
                // Moving left reveals a new first column, which goes into the buffer column just
                // before bufferOffsetX (wrapping below 0) and becomes the new offset.
                int columnX = bufferOffsetX - 16;
                if(columnX < 0)
                {
                    columnX += windowWidth;
                }
                int rowShift = pixelOffsetY >> 4;
                int bufferRow = bufferOffsetY >> 4;
                int drawY = 0;
                int firstRow = tileY - rowShift + windowRows - bufferRow;
                for(int row = 0; row < bufferRow; row++)
                {
                    drawTile(windowGraphics, tileX, row + firstRow, columnX, drawY);
                    drawY += 16;
                }

                int remainingRows = windowRows - bufferRow;
                int startRow = tileY - rowShift;
                for(int row = 0; row < remainingRows && row + startRow < heightTiles; row++)
                {
                    drawTile(windowGraphics, tileX, row + startRow, columnX, drawY);
                    drawY += 16;
                }

                pixelOffsetX = pixelOffsetX - delta + 16;
                bufferOffsetX = columnX;
            }
        } else
        if(y < lastY)
        {
            // Moving up reveals a new top row, drawn into the buffer row just before bufferOffsetY
            // and split into two runs by the horizontal wrap, mirroring the column case.
            int delta = lastY - y;
            if(pixelOffsetY - delta >= 0)
                pixelOffsetY -= delta;
            else
            {
                int rowY = bufferOffsetY - 16;
                if(rowY < 0)
                {
                    rowY += windowHeight;
                }
                int columnShift = pixelOffsetX >> 4;
                int bufferColumn = bufferOffsetX >> 4;
                int drawX = 0;
                int firstColumn = tileX - columnShift + windowCols - bufferColumn;
                for(int column = 0; column < bufferColumn; column++)
                {
                    drawTile(windowGraphics, column + firstColumn, tileY, drawX, rowY);
                    drawX += 16;
                }

                int remainingColumns = windowCols - bufferColumn;
                int startColumn = tileX - columnShift;
                for(int column = 0; column < remainingColumns; column++)
                {
                    drawTile(windowGraphics, column + startColumn, tileY, drawX, rowY);
                    drawX += 16;
                }

                pixelOffsetY = pixelOffsetY - delta + 16;
                bufferOffsetY = rowY;
            }
        } else
        if(y > lastY)
        {
            // Moving down repaints the buffer row that just left the top with map row bottomTileY,
            // the row at the screen's bottom edge.
            int delta = y - lastY;
            if(pixelOffsetY + delta < 16)
                pixelOffsetY += delta;
            else
            {
                int nextBufferY = bufferOffsetY + 16;
                int wrappedY = nextBufferY >= windowHeight ? nextBufferY - windowHeight : nextBufferY;
                int rowY = bufferOffsetY;
                int columnShift = pixelOffsetX >> 4;
                int bufferColumn = bufferOffsetX >> 4;
                int drawX = 0;
                int firstColumn = tileX - columnShift + windowCols - bufferColumn;
                for(int column = 0; column < bufferColumn; column++)
                {
                    drawTile(windowGraphics, column + firstColumn, bottomTileY, drawX, rowY);
                    drawX += 16;
                }

                int remainingColumns = windowCols - bufferColumn;
                int startColumn = tileX - columnShift;
                for(int column = 0; column < remainingColumns; column++)
                {
                    drawTile(windowGraphics, column + startColumn, bottomTileY, drawX, rowY);
                    drawX += 16;
                }

                pixelOffsetY = pixelOffsetY + delta - 16;
                bufferOffsetY = wrappedY;
            }
        }
    }

    /**
     * Index layout is column-major: cell (tileX, tileY) sits at tileX * heightTiles + tileY.
     */
    private byte getSearchState(int tileX, int tileY)
    {
        int index = columnStart[tileX] + tileY;
        return searchState[index];
    }

    /**
     * Clears the top byte with mask 0xffffff before writing the next slot; -1 is stored as 0xff.
     */
    private void setNextNode(int node, int next)
    {
        nodeLinks[node] &= 0xffffff;
        nodeLinks[node] |= (next & 0xff) << 24;
    }

    /**
     * -16711681 is 0xFF00FFFF, which clears bits 16 to 23 before the new preceding slot is
     * written.
     */
    private void setParentNode(int node, int parent)
    {
        nodeLinks[node] &= -16711681;
        nodeLinks[node] |= (parent & 0xff) << 16;
    }

    /**
     * Returns the next direction (0 up, 1 down, 2 left, 3 right, 10 none) from tile (fromX, fromY)
     * toward (toX, toY). The target is clamped into the map. Straight or flying characters step
     * along the axis they already face if it still closes the distance; the rest run a best-first
     * search limited to maxSlots expansions.
     */
    public final int findDirection(Character character, int fromX, int fromY, int toX, int toY, boolean straight)
    {
        // Only the goal is clamped into the map, since setSearchState indexes the grid with it;
        // for example toX -3 becomes 0.
        if(toX < 0)
            toX = 0;
        if(toY < 0)
            toY = 0;
        if(toX >= widthTiles)
            toX = widthTiles - 1;
        if(toY >= heightTiles)
        {
            toY = heightTiles - 1;
        }
        int direction;
        if(fromX == toX && toY == fromY)
        {
            direction = 10;
        } else
        if(!straight && !character.flying)
        {
            // Goal and start are tagged in searchState so expandNode can recognize the goal and
            // skip the start.
            goalX = toX;
            goalY = toY;
            setSearchState(toX, toY, goalMarker);
            setSearchState(fromX, fromY, startMarker);
            targetFound = false;
            int currentY = fromY;
            int currentX = fromX;
            // At most maxSlots (20) steps: step 0 expands the start's four neighbours with no
            // parent, and each later step pops the lowest-cost node and expands its neighbours
            // with that slot as parent. The loop ends early once expandNode reaches the goal.
            for(int step = 0; step < maxSlots && !targetFound; step++)
            {
                int parent;
                if(step == 0)
                {
                    parent = -1;
                } else
                {
                    // Popping unlinks the head; when the list becomes empty openHead is left at 0.
                    parent = openHead;
                    byte next = getNextNode(openHead);
                    currentX = getNodeX(openHead);
                    currentY = getNodeY(openHead);
                    setParentNode(openHead, -1);
                    setNextNode(openHead, -1);
                    if(next >= 0)
                    {
                        setParentNode(next, -1);
                        openHead = next;
                    } else
                    {
                        openHead = 0;
                    }
                }
                // Neighbours are tried in the order left, right, up, down.
                expandNode(currentX - 1, currentY, parent);
                expandNode(currentX + 1, currentY, parent);
                expandNode(currentX, currentY - 1, parent);
                expandNode(currentX, currentY + 1, parent);
            }

            // Walk back through the parents to the first step of the path
            int node = openHead;
            // openHead is the goal node when it was reached, because its cost 0 puts it at the
            // head; otherwise it is the lowest-cost node still in the list. The loop keeps the
            // coordinates of the last node before a -1 parent, which is a neighbour of the start.
            byte stepX = 0;
            byte stepY = 0;
            for(; node != -1; node = (byte)(nodePos[node] & 0xff))
            {
                stepX = getNodeX(node);
                stepY = getNodeY(node);
            }

            // All tags are cleared so the next search starts from a zeroed grid; the loop visits
            // every node slot, including slots this search did not use.
            setSearchState(fromX, fromY, 0);
            setSearchState(toX, toY, 0);
            for(int k = 0; k < nodeLinks.length; k++)
                setSearchState(getNodeX(k), getNodeY(k), 0);

            openHead = 0;
            openCount = 0;
            // Vertical steps are checked before horizontal ones, and stepX and stepY both 0 count
            // as no move. Example: from (5, 5) with first step (5, 4) gives DIR_UP.
            if(stepX == 0 && stepY == 0)
                direction = 10;
            else
            if(fromY > stepY)
                direction = Character.DIR_UP;
            else
            if(fromY < stepY)
                direction = Character.DIR_DOWN;
            else
            if(fromX > stepX)
                direction = Character.DIR_LEFT;
            else
            if(fromX < stepX)
                direction = Character.DIR_RIGHT;
            else
                direction = 10;
        } else
        {
            // Straight or flying characters skip the search: horizontal gets code 3 when the
            // target lies to the right and 2 when it lies to the left, direction gets the vertical
            // code, and each is 10 when already aligned on that axis.
            int horizontal = 10;
            if(fromX != toX)
                if(fromX < toX)
                    horizontal = 3;
                else
                    horizontal = 2;
            direction = 10;
            if(fromY != toY)
                if(fromY < toY)
                    direction = Character.DIR_DOWN;
                else
                    direction = Character.DIR_UP;
            // A character already facing one needed direction keeps it. Otherwise the horizontal
            // direction wins whenever there is one, since it cannot equal the current facing here;
            // the vertical one is used only when already aligned in x. Example: facing down toward
            // a target up and to the right gives 3.
            if(character.direction != horizontal && character.direction != direction)
            {
                if(horizontal == 10)
                {
                    if(direction == 10)
                        direction = 10;
                } else
                if(direction == 10 || horizontal != character.direction)
                    direction = horizontal;
            } else
            {
                direction = character.direction;
            }
        }
        return direction;
    }

    /**
     * Takes pixel coordinates and looks up by tile, with tile x in the high byte and tile y in the
     * low byte; for example (40, 72) is tile (2, 4), key 0x0204.
     */
    public final ScriptInterpreter getTileEntry(int x, int y)
    {
        return (ScriptInterpreter)tileTable.get((short)(x >> 4 << 8 | y >> 4));
    }
    
    /**
     * Clears this map's image bank slots and drops the map arrays and sprites. It does nothing
     * when tilesetIds is already null, and loadMap has to run again before any drawing or movement
     * check.
     */
    public final void releaseTiles()
    {
        if(tilesetIds != null)
        {
            ImageBank cache = ImageBank.getInstance();
            short ids[] = tilesetIds;
            int count = ids.length;
            for(int j = 0; j < count; j++)
            {
                short id = ids[j];
                cache.images[id] = null;
            }

            if(backgroundImage >= 0)
            {
                ImageBank backgroundCache = ImageBank.getInstance();
                short background = backgroundImage;
                backgroundCache.images[background] = null;
            }
            // Decor image ids sit in the low 16 bits of each decorIndex entry.
            int decorCount = decorIndex.length;
            for(int j = 0; j < decorCount; j++)
            {
                int imageId = decorIndex[j] & 0xffff;
                ImageBank.getInstance().images[imageId] = null;
            }
            tilesetIds = null;
            topTiles = null;
            bottomTiles = null;
            blockedTiles = null;
            decorData = null;
            decorIndex = null;
            effectSprite.releaseResources();
            effectSprite = null;
            // Only the first triggerCount slots hold trigger sprites.
            for(int j = 0; j < triggerCount; j++)
            {
                objects[j].releaseResources();
                objects[j] = null;
            }

        }
    }

    /**
     * Pickups beyond pickupCapacity are dropped. The low 16 bits are the item id, and the next
     * bits are kept as the group.
     */
    public final void addPickup(int packedItem, int x, int y)
    {
        // Example: packedItem 0x0002000F gives item id 15 in group 2. Each pickup gets a new
        // ScriptRunner for its item and a zero timer.
        if(pickupCount < pickupCapacity)
        {
            pickupX[pickupCount] = (short)x;
            pickupY[pickupCount] = (short)y;
            pickups[pickupCount] = new ScriptRunner(Game.getItem((short)(packedItem & 0xffff)));
            pickupGroup[pickupCount] = (byte)(packedItem >> 16 & 0xffff);
            pickupTimer[pickupCount] = 0;
            pickupCount++;
        }
    }

    /**
     * Replaces the area and type read by isTriggerOnEnter and isTriggerOnExit and saved by
     * writeMap; type 0 turns both checks off.
     */
    final void setTrigger(Rect rect, int type)
    {
        triggerArea = rect;
        triggerType = type;
    }

    /**
     * Same checks as tryMove, but always commits: after sliding, the character is moved to its new
     * destX and destY in the back, overlay or scene layer set, with onLayerA taking precedence
     * over onLayerC. A target outside the map, or one that leaves the clip area from inside it,
     * returns with nothing changed.
     */
    public final void resolveCollisionAt(Character character, int direction, int fromX, int fromY, int toX, int toY, boolean onLayerA, boolean onLayerC)
    {
        int tileX = toX >> 4;
        int tileY = toY >> 4;
        if(tileX < 0 || tileX >= widthTiles || tileY < 0 || tileY >= heightTiles)
            return;
        // An empty clipArea means no limit; otherwise a character inside it may not step out,
        // while one already outside may move freely.
        if(!clipArea.isEmpty() && clipArea.contains(fromX, fromY) && !clipArea.contains(toX, toY))
        {
            return;
        }
        // Moving backwards reverses the direction
        if(character.moveSpeed < 0)
        {
            switch(direction)
            {
            case Character.DIR_UP:
                direction = Character.DIR_DOWN;
                break;

            case Character.DIR_DOWN:
                direction = Character.DIR_UP;
                break;

            case Character.DIR_LEFT:
                direction = Character.DIR_RIGHT;
                break;

            case Character.DIR_RIGHT:
                direction = Character.DIR_LEFT;
                break;
            }
        }
        switch(direction)
        {
        case Character.DIR_UP:
            slideUpY(character, fromX, fromY, toX, toY);
            break;

        case Character.DIR_DOWN:
            slideDownY(character, fromX, fromY, toX, toY);
            break;

        case Character.DIR_LEFT:
            slideLeftX(character, fromX, fromY, toX, toY);
            break;

        case Character.DIR_RIGHT:
            slideRightX(character, fromX, fromY, toX, toY);
            break;
        }
        // destX and destY now hold the slide result, which may be shortened or nudged sideways.
        int destX = character.destX;
        int destY = character.destY;
        if(onLayerA)
            Game.backLayers.move(character, destX, destY);
        else
        if(onLayerC)
            Game.overlayLayers.move(character, destX, destY);
        else
            Game.sceneLayers.move(character, destX, destY);
    }

    /**
     * Unlike putTileEntry, this always writes to the active table, even while a layer is pushed;
     * it takes tile coordinates, not pixels, with the same key layout as getTileEntry.
     */
    public final void putTileEntryAt(ScriptInterpreter script, int tileX, int tileY)
    {
        tileTable.put((short)(tileX << 8 | tileY), script);
    }
    
    /**
     * Restores state written by writeMap, reading fields in exactly the same order. loadMap
     * rebuilds the map from the archive by name and parses mapNumber from that name again,
     * replacing the number just read; mapRevision is read afterwards and keeps the saved value.
     */
    final void readMap(DataInputStream in)
        throws IOException
    {
        objectKeys = new long[maxSlots];
        objects = new Sprite[maxSlots];
        triggerCount = 0;
        Game.stageName = in.readUTF();
        mapName = in.readUTF();
        mapNumber = in.readShort();
        loadMap(mapName);
        mapRevision = in.readShort();
        tileTable.clear();
        previousTable = null;
        // Entries naming the same script share one ScriptInterpreter instance; the lookup is
        // cleared before the previous table is read, so the two tables never share instances.
        Hashtable hashtable = new Hashtable();
        short entryCount = in.readShort();
        for(int i = 0; i < entryCount; i++)
        {
            short key = in.readShort();
            String s = in.readUTF();
            ScriptInterpreter script = (ScriptInterpreter)hashtable.get(s);
            if(script == null)
            {
                script = new ScriptInterpreter(s);
                hashtable.put(s, script);
            }
            tileTable.put(key, script);
        }

        hashtable.clear();
        short previousCount = in.readShort();
        if(previousCount != 0)
        {
            // A count of 0 means no pushed layer was saved, and previousTable stays null.
            previousTable = new ArrayUtil((byte)0);
            for(int j = 0; j < previousCount; j++)
            {
                short key = in.readShort();
                String s1 = in.readUTF();
                ScriptInterpreter script = (ScriptInterpreter)hashtable.get(s1);
                if(script == null)
                {
                    script = new ScriptInterpreter(s1);
                    hashtable.put(s1, script);
                }
                previousTable.put(key, script);
            }

        }
        // Trigger sprites are rebuilt from their packed keys after both tables.
        readTriggers(in);
        triggerType = in.readShort();
        triggerArea.readFrom(in);
    }

    /**
     * Layout: stage name, map name, number, revision, active table (count, then key and script
     * name pairs), previous table (count 0 when there is none), trigger keys, trigger type and
     * area. Scripts are saved only by name.
     */
    final void writeMap(DataOutputStream out)
        throws IOException
    {
        out.writeUTF(Game.stageName);
        out.writeUTF(mapName);
        out.writeShort(mapNumber);
        out.writeShort(mapRevision);
        int size = tileTable.size();
        out.writeShort(size);
        for(int j = 0; j < size; j++)
        {
            out.writeShort(tileTable.keyAt(j));
            out.writeUTF(((ScriptInterpreter)tileTable.valueAt(j)).scriptName);
        }

        if(previousTable == null)
        {
            out.writeShort(0);
        } else
        {
            int previousSize = previousTable.size();
            out.writeShort(previousSize);
            for(int j = 0; j < previousSize; j++)
            {
                out.writeShort(previousTable.keyAt(j));
                out.writeUTF(((ScriptInterpreter)previousTable.valueAt(j)).scriptName);
            }

        }
        out.writeShort(triggerCount);
        for(int j = 0; j < triggerCount; j++)
            out.writeLong(objectKeys[j]);

        out.writeShort(triggerType);
        triggerArea.writeTo(out);
    }

    /**
     * Loads a map by its archive name. The name must contain "map" followed only by a decimal
     * number; for example "map12" gives 12. Otherwise parseInt throws before the try block and the
     * map data is not read. Errors while reading are printed and swallowed, which can leave a
     * partly loaded map.
     */
    public final void loadMap(String s)
    {
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        if(effectSprite == null)
            effectSprite = new Sprite((short)88);
        mapName = s;
        String number = s.substring(s.indexOf("map") + 3);
        mapNumber = (short)Integer.parseInt(number);
        mapRevision = mapNumber;
        try
        {
            // The window buffer is created once and reused; it covers the screen rounded up to
            // whole tiles plus one extra row and column for scrolling. Example: a 176x208 screen
            // gives 12 by 14 tiles, 192x224 pixels.
            if(windowImage == null)
            {
                windowCols = Scene.screenWidth >> 4;
                if(windowCols << 4 < Scene.screenWidth)
                    windowCols++;
                windowRows = Scene.screenHeight >> 4;
                if(windowRows << 4 < Scene.screenHeight)
                    windowRows++;
                windowRows++;
                windowCols++;
                windowWidth = windowCols << 4;
                windowHeight = windowRows << 4;
                windowImage = Image.createImage(windowWidth, windowHeight);
                windowGraphics = windowImage.getGraphics();
            }
            windowGraphics.setColor(0);
            windowGraphics.fillRect(0, 0, windowWidth, windowHeight);
            // Clearing viewInitialized makes the next scrollTo repaint the whole buffer for the
            // new map.
            viewInitialized = false;
            bufferOffsetX = 0;
            bufferOffsetY = 0;
            DataInputStream in = archive.openStream(s);
            ImageBank cache = ImageBank.getInstance();
            // Tilesets are listed by image bank id and loaded up front; the top byte of a tile
            // indexes this list.
            byte tilesetCount = in.readByte();
            tilesetIds = new short[tilesetCount];
            for(int i = 0; i < tilesetCount; i++)
            {
                tilesetIds[i] = in.readShort();
                cache.getImage(tilesetIds[i]);
            }

            widthTiles = in.readShort();
            heightTiles = in.readShort();
            widthPixels = widthTiles * 16;
            heightPixels = heightTiles * 16;
            topTiles = new int[widthTiles * heightTiles];
            bottomTiles = new int[widthTiles * heightTiles];
            blockedTiles = new byte[widthTiles * heightTiles];
            columnStart = new short[widthTiles];
            columnStart = new short[widthTiles];
            // columnStart[c] = c * heightTiles makes all grids column-major; for example
            // heightTiles 20 puts cell (3, 5) at index 65.
            for(int column = 0; column < widthTiles; column++)
                columnStart[column] = (short)(heightTiles * column);

            // Cells are read row by row although stored by column. Each layer cell starts with a
            // tileset byte: a negative one marks an empty cell, stored as -1, with no further
            // bytes; otherwise column, row and transform bytes follow.
            for(int row = 0; row < heightTiles; row++)
            {
                for(int column = 0; column < widthTiles; column++)
                {
                    byte topTileset = in.readByte();
                    topTiles[columnStart[column] + row] = -1;
                    if(topTileset >= 0)
                    {
                        int tile = topTileset << 24 | in.readByte() << 16 | in.readByte() << 8 | in.readByte() & 0xff;
                        topTiles[columnStart[column] + row] = tile;
                    }
                    byte bottomTileset = in.readByte();
                    bottomTiles[columnStart[column] + row] = -1;
                    if(bottomTileset >= 0)
                    {
                        int tile = bottomTileset << 24 | in.readByte() << 16 | in.readByte() << 8 | in.readByte() & 0xff;
                        bottomTiles[columnStart[column] + row] = tile;
                    }
                }

            }

            // Blocked cells come as a sparse list of (x, y, value); unlisted cells stay 0, and
            // only value 1 blocks movement.
            short blockedCount = in.readShort();
            for(int k = 0; k < blockedCount; k++)
            {
                byte blockedX = in.readByte();
                byte blockedY = in.readByte();
                byte blockedValue = in.readByte();
                int index = columnStart[blockedX] + blockedY;
                blockedTiles[index] = (byte)blockedValue;
            }

            // These sprites are placed at the tile's horizontal center and bottom edge in the
            // scene layers.
            short layerBCount = in.readShort();
            for(int k = 0; k < layerBCount; k++)
            {
                byte spriteTileX = in.readByte();
                byte spriteTileY = in.readByte();
                short spriteId = in.readShort();
                short sequence = in.readShort();
                Sprite sprite = new Sprite(spriteId);
                sprite.seqId = sequence;
                sprite.initAnimation();
                Game.sceneLayers.move(sprite, spriteTileX * 16 + 8, (spriteTileY + 1) * 16);
            }

            // Background settings reset to 0; a negative background id means none, and the five
            // setting fields are then absent from the stream.
            bgMode = bgRepeat = bgPhase = bgStride = bgLimit = 0;
            backgroundImage = in.readShort();
            if(backgroundImage >= 0)
            {
                ImageBank.getInstance().getImage(backgroundImage);
                bgMode = in.readByte();
                bgRepeat = in.readByte();
                bgPhase = in.readByte();
                bgStride = in.readByte();
                bgLimit = in.readShort();
            }
            short decorCount = in.readShort();
            decorData = new int[decorCount];
            decorIndex = new int[decorCount];
            ImageBank decorCache = ImageBank.getInstance();
            for(int k = 0; k < decorCount; k++)
            {
                byte decorTileX = in.readByte();
                byte decorTileY = in.readByte();
                short imageId = in.readShort();
                decorCache.getImage(imageId);
                byte srcColumn = in.readByte();
                byte srcRow = in.readByte();
                byte transform = in.readByte();
                // Decor packing: data holds column, row and transform at bits 16, 8 and 0; index
                // holds tile x, tile y and image id at bits 24, 16 and the low 16, matching how
                // drawDecor unpacks them.
                decorData[k] = srcColumn << 16 | srcRow << 8 | transform & 0xff;
                decorIndex[k] = decorTileX << 24 | decorTileY << 16 | 0xffff & imageId;
            }

            // These sprites are placed at the tile's top-left corner in the back layers.
            short layerACount = in.readShort();
            for(int k = 0; k < layerACount; k++)
            {
                byte spriteTileX = in.readByte();
                byte spriteTileY = in.readByte();
                short spriteId = in.readShort();
                short sequence = in.readShort();
                Sprite sprite = new Sprite(spriteId);
                sprite.seqId = sequence;
                sprite.initAnimation();
                Game.backLayers.move(sprite, spriteTileX * 16, spriteTileY * 16);
            }

            // The search grid matches the map size, and 80 node slots hold the most nodes a
            // 20-step search can add.
            searchState = new byte[widthTiles * heightTiles];
            nodeLinks = new int[80];
            nodePos = new int[80];
            // Maps smaller than the screen get a negative camera offset that centers them; for
            // example width 128 on a 176-pixel screen gives -24.
            if(widthPixels < Scene.screenWidth)
            {
                cameraOffsetX = -(Scene.screenWidth - widthPixels >> 1);
            }
            if(heightPixels < Scene.screenHeight)
            {
                cameraOffsetY = -(Scene.screenHeight - heightPixels >> 1);
            }
            in.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Draws each decor tile at its map position minus the camera position of the previous draw
     * (lastX, lastY). A tile is drawn only when its top-left point lies in the viewport, so tiles
     * partly past the left or top edge are skipped.
     */
    public final void drawDecor(Graphics g)
    {
        ImageBank cache = ImageBank.getInstance();
        int count = decorData.length;
        for(int j = 0; j < count; j++)
        {
            int srcColumn = decorData[j] >> 16 & 0xff;
            int srcRow = decorData[j] >> 8 & 0xff;
            int transform = decorData[j] & 0xff;
            int drawX = decorIndex[j] >> 24 & 0xff;
            int drawY = decorIndex[j] >> 16 & 0xff;
            Image image = cache.getImage((short)(decorIndex[j] & 0xffff));
            // drawX and drawY are tile positions until they are scaled by 16 here.
            drawX = drawX * 16 - lastX;
            drawY = drawY * 16 - lastY;
            if(GameCanvas.viewport.contains(drawX, drawY))
                ResourceUtil.drawImageClipped(g, image, srcColumn * 16, srcRow * 16, 16, 16, transform, drawX, drawY, 0);
        }

    }

    /**
     * Renders the map for camera position (x, y): the window buffer is scrolled and copied to the
     * screen, and when useTileImage is false the background image and the tiles over it are also
     * painted directly. lastX and lastY are updated only at the end because scrollTo compares
     * against the previous frame's position.
     */
    public final void draw(Graphics g, int x, int y)
    {
        if(!useTileImage)
        {
            scrollTo(x, y);
            drawBackdrop(g);
            if(!useTileImage && backgroundImage > 0)
            {
                Image background = ImageBank.getInstance().getImage(backgroundImage);
                // The clip limits drawing to the part of the background image still on screen, its
                // height minus camera y.
                g.setClip(0, 0, Scene.screenWidth, background.getHeight() - y);
                // With bgRepeat 0 the image hangs from the screen top: mode 0 draws it once, mode
                // 1 tiles the screen and stops at row bgLimit when that is positive, and mode 2
                // repeats one strip across the top.
                if(bgRepeat == 0)
                {
                    int screenWidth = Scene.screenWidth;
                    int screenHeight = Scene.screenHeight;
                    Image image = ImageBank.getInstance().getImage(backgroundImage);
                    if(bgMode == 0)
                    {
                        g.drawImage(image, 0, 0, 0);
                    } else
                    if(bgMode == 1)
                    {
                        int imageWidth = image.getWidth();
                        int imageHeight = image.getHeight();
                        for(int drawY = 0; drawY < screenHeight; drawY += imageHeight)
                        {
                            if(bgLimit > 0 && drawY >= bgLimit)
                                break;
                            for(int drawX = 0; drawX < screenWidth; drawX += imageWidth)
                                g.drawImage(image, drawX + 0, drawY + 0, 0);

                        }

                    } else
                    if(bgMode == 2)
                    {
                        int imageWidth = image.getWidth();
                        for(int drawX = 0; drawX < screenWidth; drawX += imageWidth)
                            g.drawImage(image, drawX + 0, 0, 0);

                    }
                } else
                {
                    // Otherwise the image sits with its bottom at bgLimit: mode 1 stacks copies
                    // upward from there, and mode 2 draws one strip that scrolls with the camera,
                    // only while that band is on screen.
                    int screenWidth = Scene.screenWidth;
                    int screenHeight = Scene.screenHeight;
                    Image image = ImageBank.getInstance().getImage(backgroundImage);
                    int imageWidth = image.getWidth();
                    int imageHeight = image.getHeight();
                    if(bgMode == 0)
                        g.drawImage(image, 0, bgLimit + 0 - imageHeight, 0);
                    else
                    if(bgMode == 1)
                    {
                        for(int drawY = bgLimit; drawY > 0; drawY -= imageHeight)
                            for(int drawX = 0; drawX < screenWidth; drawX += imageWidth)
                                g.drawImage(image, drawX + 0, drawY - imageHeight + 0, 0);

                    } else
                    if(bgMode == 2 && y <= bgLimit && screenHeight + y >= bgLimit - imageHeight)
                    {
                        // Example: x 100 and image width 64 start the strip at -36, then 28, 92
                        // and so on.
                        int drawY = bgLimit - imageHeight - y;
                        for(int drawX = -(x % imageWidth); drawX < screenWidth; drawX += imageWidth)
                            g.drawImage(image, drawX + 0, drawY, 0);

                    }
                }
                g.setClip(0, 0, Scene.screenWidth, Scene.screenHeight);
            }
            // Tiles on the rows covered by the background image are drawn straight onto the screen
            // over it, since drawTile leaves those rows out of the window buffer.
            if(backgroundImage >= 0)
            {
                Image background = ImageBank.getInstance().getImage(backgroundImage);
                int startTileX = x >> 4;
                int startTileY = y >> 4;
                int offsetY = y - (startTileY << 4);
                int drawX = -(x - (startTileX << 4));
                int columns = Scene.screenWidth / 16 + 1;
                for(int column = 0; column < columns; column++)
                {
                    int drawY = -offsetY;
                    int tileX = column + startTileX;
                    if(tileX >= widthTiles)
                        break;
                    for(int row = 0; row < heightTiles && row + startTileY < heightTiles; row++)
                    {
                        if(background != null && row * 16 >= background.getHeight())
                            break;
                        drawLayer(g, tileX, row + startTileY, drawX, drawY, topTiles);
                        drawLayer(g, tileX, row + startTileY, drawX, drawY, bottomTiles);
                        drawY += 16;
                    }

                    drawX += 16;
                }

            }
        } else
        {
            scrollTo(x, y);
            drawBackdrop(g);
        }
        lastX = x;
        lastY = y;
    }

    /**
     * Adds a trigger sprite and its save key: x in bits 16-31, y in bits 0-15, sequence in bits
     * 32-39. Example: x 40, y 72, sequence 3 gives 3 << 32 | 40 << 16 | 72.
     */
    final void addTrigger(short x, short y, byte sequence)
    {
        objectKeys[triggerCount] = (long)(x << 16) | (long)y | (long)(sequence & 0xff) << 32;
        Sprite sprite = new Sprite((short)36);
        sprite.seqId = (short)sequence;
        sprite.worldX = x;
        sprite.worldY = y;
        sprite.restartAnimation();
        objects[triggerCount] = sprite;
        triggerCount++;
    }

    /**
     * Enabling captures the area visible at this moment as clipArea, from the game panel's view
     * position to that position plus the screen size; disabling installs an empty Rect, which
     * tryMove and resolveCollisionAt treat as no limit.
     */
    public final void setClipEnabled(boolean flag)
    {
        if(flag)
            clipArea = new Rect(Game.gamePanel.viewX, Game.gamePanel.viewY, Game.gamePanel.viewX + Scene.screenWidth, Game.gamePanel.viewY + Scene.screenHeight);
        else
            clipArea = new Rect();
    }

    /**
     * Runs the same slide logic as resolveCollisionAt without moving the character between layers,
     * and reports whether the requested target was reached exactly. destX and destY are still
     * updated, so a false result may leave a shortened or nudged destination; out-of-map or
     * clip-leaving targets return false with them untouched.
     */
    public final boolean tryMove(Character character, int direction, int fromX, int fromY, int toX, int toY)
    {
        int tileX = toX >> 4;
        int tileY = toY >> 4;
        if(tileX < 0 || tileX >= widthTiles || tileY < 0 || tileY >= heightTiles)
            return false;
        if(!clipArea.isEmpty() && clipArea.contains(fromX, fromY) && !clipArea.contains(toX, toY))
        {
            return false;
        }
        // Moving backwards reverses the direction
        if(character.moveSpeed < 0)
        {
            switch(direction)
            {
            case Character.DIR_UP:
                direction = Character.DIR_DOWN;
                break;

            case Character.DIR_DOWN:
                direction = Character.DIR_UP;
                break;

            case Character.DIR_LEFT:
                direction = Character.DIR_RIGHT;
                break;

            case Character.DIR_RIGHT:
                direction = Character.DIR_LEFT;
                break;
            }
        }
        switch(direction)
        {
        case Character.DIR_UP:
            slideUpY(character, fromX, fromY, toX, toY);
            break;

        case Character.DIR_DOWN:
            slideDownY(character, fromX, fromY, toX, toY);
            break;

        case Character.DIR_LEFT:
            slideLeftX(character, fromX, fromY, toX, toY);
            break;

        case Character.DIR_RIGHT:
            slideRightX(character, fromX, fromY, toX, toY);
            break;
        }
        return toX == character.destX && toY == character.destY;
    }

    /**
     * Starts an empty active table and keeps the current one as previousTable until popLayer;
     * while pushed, drawTriggers shows no trigger sprites.
     */
    public final void pushLayer()
    {
        previousTable = tileTable;
        tileTable = new ArrayUtil();
    }

    /**
     * While a layer is pushed the entry goes into the saved table, so it remains after popLayer;
     * otherwise it goes into the active table.
     */
    public final void putTileEntry(ScriptInterpreter script, int tileX, int tileY)
    {
        short key = (short)(tileX << 8 | tileY);
        if(previousTable != null)
            previousTable.put(key, script);
        else
            tileTable.put(key, script);
    }

    /**
     * Removes matching script entries from both the active and the saved table.
     */
    final void removeEntriesNamed(String s)
    {
        removeByName(tileTable, s);
        if(previousTable != null)
            removeByName(previousTable, s);
    }

    /**
     * Trigger sprites are painted and animated only while no script is running and no layer is
     * pushed, so their animation pauses during scripts.
     */
    public final void drawTriggers(Graphics g, int cameraX, int cameraY)
    {
        if((Game.currentScript == null || Game.currentScript.isDone()) && previousTable == null)
        {
            for(int k = 0; k < triggerCount; k++)
            {
                objects[k].paint(g, cameraX, cameraY);
                objects[k].tick();
            }

        }
    }

    /**
     * Out-of-map tiles are never walkable; inside the map only a blocked value of exactly 1
     * blocks, and any other value is walkable. expandNode applies the same test directly.
     */
    public final boolean isWalkable(int tileX, int tileY)
    {
        boolean walkable = true;
        if(tileX < 0 || tileY < 0)
            return false;
        if(tileX >= widthTiles || tileY >= heightTiles)
            return false;
        if(blockedTiles[columnStart[tileX] + tileY] == 1)
            walkable = false;
        return walkable;
    }

    /**
     * Merges the temporary table into the saved one, with temporary entries overwriting saved ones
     * at the same key, then makes the saved table active again; nothing happens when no layer is
     * pushed.
     */
    public final void popLayer()
    {
        if(previousTable != null)
        {
            int size = tileTable.size();
            for(int j = 0; j < size; j++)
                previousTable.put(tileTable.keyAt(j), tileTable.get(tileTable.keyAt(j)));

            tileTable.clear();
            tileTable = previousTable;
            previousTable = null;
        }
    }

    /**
     * Expires, collects or draws each pickup once per call. A removal moves the last pickup into
     * slot k, so k is decremented to look at that slot again.
     */
    public final void updateSprites(Graphics g, int cameraX, int cameraY)
    {
        // pickupTimer is a byte read as unsigned, so a pickup disappears once its count exceeds
        // 200, after 201 drawn frames.
        for(int k = 0; k < pickupCount; k++)
            if((pickupTimer[k] & 0xff) > 200)
            {
                removePickup(k);
                k--;
            } else
            {
                int distanceX = Math.abs(Game.hero.worldX - pickupX[k]);
                int distanceY = Math.abs(Game.hero.worldY - pickupY[k]);
                // The hero collects a pickup when closer than 16 pixels horizontally and 32
                // vertically; the dialog text is a fixed prefix followed by the item's name.
                if(distanceX < 16 && distanceY < 32)
                {
                    StringBuffer message = new StringBuffer();
                    message.append("获得").append(pickups[k].data.name);
                    Game.hero.addItemToInventory(pickups[k]);
                    Game.gamePanel.dialog.showText(message.toString().toCharArray());
                    removePickup(k);
                    k--;
                } else
                {
                    pickups[k].data.draw(g, pickupX[k] - cameraX, pickupY[k] - cameraY);
                    // The shared effect sprite is moved and painted at each pickup and ticked once
                    // after the loop, so every pickup shows the same animation frame.
                    effectSprite.worldX = pickupX[k] + 8;
                    effectSprite.worldY = pickupY[k] + 16;
                    effectSprite.paint(g, cameraX, cameraY);
                    pickupTimer[k]++;
                }
            }

        effectSprite.tick();
    }

    /**
     * Type 2 fires while the hero's forward flag is set and type 1 (isTriggerOnExit) while it is
     * clear; type 0 disables both, and the point must lie in triggerArea.
     */
    public final boolean isTriggerOnEnter(int x, int y)
    {
        return triggerType != 0 && triggerArea.contains(x, y) && triggerType == 2 && Game.hero.forward;
    }

    public final boolean isTriggerOnExit(int x, int y)
    {
        return triggerType != 0 && triggerArea.contains(x, y) && triggerType == 1 && !Game.hero.forward;
    }

    /**
     * Reads a count and that many keys and rebuilds each trigger through addTrigger, unpacking the
     * layout addTrigger packs; triggerCount must already be 0, as readMap sets it.
     */
    private void readTriggers(DataInputStream in)
        throws IOException
    {
        objectKeys = new long[maxSlots];
        short count = in.readShort();
        for(int i = 0; i < count; i++)
        {
            long key = in.readLong();
            addTrigger((short)(int)((key >> 16) & 0xffffL), (short)(int)(key & 0xffffL), (byte)(int)((key >> 32) & 0xffffL));
        }

    }

    // Copies the wrapping window buffer to the screen in up to four pieces
    private void drawBackdrop(Graphics g)
    {
        // srcX and srcY give where the view's top-left falls in the wrapping buffer. The main
        // piece runs to the buffer's right and bottom edges, and the rest of the screen is filled
        // from the buffer's start: bottom strip, right strip, then corner. Example: windowWidth
        // 192, srcX 180 and screen width 176 give a 12-pixel first piece and 164 pixels from
        // buffer x 0.
        int srcX = bufferOffsetX + pixelOffsetX;
        int srcY = bufferOffsetY + pixelOffsetY;
        int firstWidth = windowWidth - srcX;
        if(firstWidth > Scene.screenWidth)
            firstWidth = Scene.screenWidth;
        int firstHeight = windowHeight - srcY;
        if(firstHeight > Scene.screenHeight)
            firstHeight = Scene.screenHeight;
        if(firstWidth > 0 && firstHeight > 0)
            ResourceUtil.drawImagePart(g, windowImage, 0, 0, srcX, srcY, firstWidth, firstHeight);
        int restHeight = Scene.screenHeight - firstHeight;
        if(firstWidth > 0 && restHeight > 0)
            ResourceUtil.drawImagePart(g, windowImage, 0, firstHeight, srcX, 0, firstWidth, restHeight);
        int restWidth = Scene.screenWidth - firstWidth;
        if(restWidth > 0 && firstHeight > 0)
            ResourceUtil.drawImagePart(g, windowImage, firstWidth, 0, 0, srcY, restWidth, firstHeight);
        int cornerHeight = Scene.screenHeight - firstHeight;
        if(restWidth > 0 && cornerHeight > 0)
            ResourceUtil.drawImagePart(g, windowImage, firstWidth, firstHeight, 0, 0, restWidth, cornerHeight);
    }

    /**
     * Window buffer size in tiles: the screen rounded up to whole tiles plus one, set once by
     * loadMap.
     */
    static int windowRows;

    static int windowCols;

    /**
     * Buffer size in pixels, 16 per tile; the buffer offsets wrap at these values.
     */
    static int windowWidth;

    static int windowHeight;

    /**
     * Draws into windowImage, the wrapping off-screen buffer that drawBackdrop copies to the
     * screen.
     */
    static Graphics windowGraphics;

    public static Image windowImage;

    /**
     * Number of trigger sprites in objects and keys in objectKeys, which run in parallel.
     */
    public int triggerCount;

    /**
     * Packed trigger keys as built by addTrigger; readMap reallocates this array and objects with
     * maxSlots entries.
     */
    public long objectKeys[] = new long[20];

    public Sprite objects[] = new Sprite[20];

    /**
     * Shared archive of map files, opened by name in loadMap.
     */
    public static PackArchive archive = new PackArchive("/map.idx", "/map.pkg");

    /**
     * 0 for none, 1 to fire on exit (hero not forward), 2 to fire on enter (hero forward), as read
     * by isTriggerOnEnter and isTriggerOnExit.
     */
    private int triggerType;

    private Rect triggerArea = new Rect();

    /**
     * Selects the rendering path in draw and drawTile: true copies the buffer only, with
     * background slices drawn inside drawTile; false also paints the background image directly in
     * draw.
     */
    private boolean useTileImage = true;

    /**
     * Script entries keyed by tile, with x in the high byte and y in the low byte; replaced by an
     * empty table during pushLayer.
     */
    public ArrayUtil tileTable = new ArrayUtil((byte)0);

    /**
     * Table saved by pushLayer; non-null means a layer is pushed.
     */
    public ArrayUtil previousTable;

    /**
     * Image bank ids of the map's tilesets, indexed by a tile's top byte; null once released.
     */
    short tilesetIds[];

    /**
     * Packed tiles in column-major order holding tileset, column, row and transform bytes, with -1
     * for an empty cell.
     */
    private int topTiles[];

    private int bottomTiles[];

    /**
     * Per-tile block values; only 1 blocks.
     */
    private byte blockedTiles[];

    /**
     * Start index of each column in the column-major grids.
     */
    private short columnStart[];

    /**
     * Pickups live in parallel arrays of pickupCapacity slots; slots below pickupCount are live.
     */
    private int pickupCount;

    private int pickupCapacity = 50;

    private ScriptRunner pickups[] = new ScriptRunner[pickupCapacity];

    /**
     * Frames each pickup has been shown, compared as unsigned against 200.
     */
    private byte pickupTimer[] = new byte[pickupCapacity];

    private short pickupX[] = new short[pickupCapacity];

    private short pickupY[] = new short[pickupCapacity];

    private byte pickupGroup[] = new byte[pickupCapacity];

    /**
     * Animation drawn at every pickup; created by loadMap when missing.
     */
    private Sprite effectSprite;

    /**
     * Parsed from the map name by loadMap; mapRevision starts equal to it, but readMap restores it
     * separately.
     */
    short mapNumber;

    public String mapName;

    int mapRevision;

    int widthTiles;

    int heightTiles;

    /**
     * Map size in pixels, 16 per tile.
     */
    int widthPixels;

    int heightPixels;

    /**
     * Camera position passed to the last scrollOneStep call.
     */
    int viewX;

    int viewY;

    /**
     * Zero, or negative to center a map smaller than the screen.
     */
    public int cameraOffsetX;

    public int cameraOffsetY;

    /**
     * Pixel position in windowImage of the view's first tile column and row, multiples of 16 that
     * wrap at windowWidth and windowHeight.
     */
    int bufferOffsetX;

    int bufferOffsetY;

    /**
     * Sub-tile scroll within the first column and row, from 0 to 15.
     */
    int pixelOffsetX;

    int pixelOffsetY;

    /**
     * Image bank id of the background image, negative for none.
     */
    private short backgroundImage;

    /**
     * Background drawing mode as used in draw: 0 once, 1 tiled, 2 one strip.
     */
    private int bgMode;

    /**
     * 0 hangs the background from the screen top; nonzero anchors its bottom at bgLimit.
     */
    private int bgRepeat;

    private int bgPhase;

    private int bgStride;

    /**
     * Row limit for tiling or bottom anchor for the background, depending on bgRepeat.
     */
    private int bgLimit;

    /**
     * An empty area means movement is not limited.
     */
    private Rect clipArea = new Rect();

    /**
     * Decor source column, row and transform, parallel to decorIndex.
     */
    private int decorData[];

    /**
     * Decor tile x, tile y and image id, parallel to decorData.
     */
    private int decorIndex[];

    /**
     * False until scrollTo has painted the whole buffer for the current map.
     */
    boolean viewInitialized;

    /**
     * Camera position of the previous draw; scrolling and decor placement are measured from it.
     */
    int lastX;

    int lastY;

    final int reservedValue = 1;

    /**
     * searchState marks for the path start and goal, both outside the values used for visited
     * tags.
     */
    final byte startMarker = -100;

    final byte goalMarker = -101;

    /**
     * Step limit for findDirection and size of the trigger arrays allocated by readMap.
     */
    final int maxSlots = 20;

    final int maxEffects = 50;

    /**
     * Per-tile search state: 0 unvisited, a marker, or a visited tag; reset to 0 after each
     * search.
     */
    byte searchState[];

    /**
     * Tile x, tile y and search parent slot of each node.
     */
    int nodePos[];

    /**
     * Next slot, preceding slot and cost of each node in the open list.
     */
    int nodeLinks[];

    /**
     * Set by expandNode when it reaches the goal tile; ends the search loop.
     */
    boolean targetFound;

    int goalX;

    int goalY;

    /**
     * Slot of the lowest-cost open node; 0 also stands for an empty list.
     */
    int openHead;

    /**
     * Next free node slot; reset to 0 after each search.
     */
    int openCount;

}
