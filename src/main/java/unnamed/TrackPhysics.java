/*
 * Turns a car's distance along a tile-based track into a world position and heading in 16.16 fixed
 * point. parseTrack fills tilePositions and tileTypes from byte pairs, and the static step-length
 * and lane-offset tables shared by all instances must be filled by loadTables before any car is
 * moved or measured. advance moves a car forward at most one tile per call using the geometry of
 * its tile type, consume walks backward, and distanceTo sums step lengths ahead. At each tile
 * boundary isPassable decides whether car.lane flips, and car.lane picks the Fwd or Rev tables
 * everywhere.
 */
package unnamed;

public final class TrackPhysics {

    /**
     * Step length of each tile type, indexed by the high nibble of a tileTypes entry; the tables
     * hold 8 entries, so types 8 to 15 fail with an index error. Fwd tables serve cars whose lane
     * is true, Rev tables the rest.
     */
    public static int[] stepLengthsFwd;
    public static int[] stepLengthsRev;
    /**
     * Offset of the lane within a tile, indexed [type][variation] and added to the tile origin in
     * 16.16 units.
     */
    public static int[] [] offsetXFwd;
    public static int[] [] offsetYFwd;
    public static int[] [] offsetXRev;
    public static int[] [] offsetYRev;

    // angle and radius of the last curve position computation
    public int angle;
    /**
     * radius is written only on curve tiles (types 2 and 3) and angle on curve and intersection
     * tiles (type 5), so both keep older values while a car is on other tiles.
     */
    public int radius;

    /**
     * Each position packs the tile column in bits 4–7 and the row in bits 0–3; each type packs the
     * tile type in bits 4–7, a direction bit 3 and a variation in bits 0–2. Both arrays hold one
     * entry per tile in track order.
     */
    public short[] tilePositions;
    public short[] tileTypes;

    public TrackPhysics(byte[] data, boolean reversed) {
        parseTrack(data, reversed);
    }


    // advances the car by its remaining step distance and updates its position and heading
    // returns true if a lap has been finished, false otherwise
    public final boolean advance(CarState car) {
        boolean lapFinished = false;
        boolean movedToNextTile = false;

        // trackPos is the distance already covered inside the current tile, in 16.16 units,
        // measured against the step length of the current lane's table.
        int remaining = car.trackPos;
        int currentTileIndex = car.tile;
        boolean forward = car.lane;

        // get current tile type and its step length
        int prevType,
        currentType = (tileTypes[currentTileIndex] & 0xF0) >> 4;
        int step = forward ? stepLengthsFwd[currentType] : stepLengthsRev[currentType];

        // step length of the current tile reached - advance to next tile
        if (remaining >= step) {
            remaining -= step;
            movedToNextTile = true;
            car.lastIndex = currentTileIndex;
            car.distanceTravelled += step;
            // Wrapping past the last tile is the only place in advance that reports a finished
            // lap.
            if (++currentTileIndex >= tileTypes.length) {
                currentTileIndex = 0;
                lapFinished = true;
            }
        }
        car.trackPos = remaining;
        car.tile = currentTileIndex;

        // get current tile type, direction bit and variation
        currentType = (tileTypes[currentTileIndex] & 0xF0) >> 4;
        int currentDir = (tileTypes[currentTileIndex] & 0x8) >> 3;
        int variation = tileTypes[currentTileIndex] & 0x7;

        // tile changed, check passability, change direction if necessary
        if (movedToNextTile) {
            // get previous tile type and direction bit
            prevType = (tileTypes[car.lastIndex] & 0xF0) >> 4;
            int prevDir = (tileTypes[car.lastIndex] & 8) >> 3;

            // Destination Reached
            if (currentType == 0) {
                // Entering a type 0 tile stops the car: speed is fixed, motion ticks are cut to a
                // fifth of motion.measure(), trackPos is cleared and the call returns before any
                // position is computed, so posX and posY keep the values of the previous call.
                car.speed = 16384;
                car.motion.ticks = car.motion.measure() / 5;
                car.motion.normalize();
                car.trackPos = 0;
                car.finish();
                return lapFinished;
            }

            // adjust direction if not passable
            if (!isPassable(prevType, currentType, prevDir, currentDir)) {
                car.lane = forward = !forward;
            }

            // tile type changed
            if (prevType != currentType) {
                if (car.hasCheckpoints) {
                    car.resetProgress(0);
                }
            }
        }

        // A position byte of 0x35 gives column 3 and row 5, so the origin below is (196608,
        // 327680).
        int tileX = (tilePositions[currentTileIndex] & 0xF0) >> 4;
        int tileY = (tilePositions[currentTileIndex] & 0x0F);

        // tile origin in 16.16 fixed point
        final int curTileX = tileX << 16;
        final int curTileY = tileY << 16;
        int posX = 0;
        int posY = 0;

        // movement direction
        MathTables vec = car.vec;

        // offsets of the lane inside the tile
        int offX = forward ? offsetXFwd[currentType][variation] : offsetXRev[currentType][variation];
        int offY = forward ? offsetYFwd[currentType][variation] : offsetYRev[currentType][variation];

        int dir;
        int heading;
        // Every branch sets posX and posY and a direction in vec, then turns vec by 90 or 270
        // degrees into car.motion; angles throughout are degrees in 16.16, as in 90 * 65536.
        switch (currentType) {
            // broken road
            case 4:
                // FALL THROUGH
                // road
            case 0:
                // For the Y-moving cases variations 0 and 6 end with dir 1 and 2 and 4 with dir
                // -1; for the X-moving ones 1 and 7 get dir 1 and 3 and 5 dir -1. These tiles take
                // type 1's step length, not their own.
                dir = variation < 4 ? 1 : -1;
                switch (variation) {
                    case 2:
                    case 6:
                        dir = -dir;
                        // FALL THROUGH
                    case 0:
                    case 4:
                        step = forward ? stepLengthsFwd[1] : stepLengthsRev[1];
                        posX = curTileX + offX;
                        // With the direction bit clear posY runs from the offset down by
                        // remaining; with it set, it starts at -step when remaining is 0 and
                        // reaches the offset when remaining equals step, covering the same segment
                        // the other way.
                        posY = curTileY + offY + dir * (currentDir == 0 ? -remaining : -step + remaining);
                        vec.x = dir * 65536;
                        vec.y = 0;
                        break;
                    case 3:
                    case 7:
                        dir = -dir;
                        // FALL THROUGH
                    case 1:
                    case 5:
                        step = forward ? stepLengthsFwd[1] : stepLengthsRev[1];
                        posX = curTileX + offX + dir * (currentDir == 0 ? remaining : step - remaining);
                        posY = curTileY + offY;
                        vec.x = 0;
                        vec.y = dir * 65536;
                        break;
                }
                // set sprite rotation angle
                if (currentDir != 0) {
                    MathTables.rotate(vec, 270 * 65536, car.motion);
                } else {
                    MathTables.rotate(vec, 90 * 65536, car.motion);
                }
                break;
            // straight and diagonal lanes
            case 1:
            case 6:
            case 7: {
                switch (variation) {
                    case 0:
                        step = forward ? stepLengthsFwd[1] : stepLengthsRev[1];
                        posX = curTileX + offX;
                        posY = curTileY + offY + (currentDir == 0 ? -remaining : -step + remaining);
                        vec.x = 65536;
                        vec.y = 0;
                        break;
                    case 1: {
                        // diagonal: 181 / 256 is about cos(45)
                        step = forward ? stepLengthsFwd[7] : stepLengthsRev[7];
                        // Shifting by 8 before multiplying keeps the product in int range:
                        // remaining 65536 gives 256 * 181 = 46336 along each axis. Diagonals take
                        // type 7's step length.
                        int diag = (remaining >> 8) * 181;
                        int diagTotal = (step >> 8) * 181;
                        if (currentDir == 0) {
                            posX = curTileX + offX + diag;
                            posY = curTileY + offY - diag;
                        } else {
                            posX = curTileX + offX + (diagTotal - diag);
                            posY = curTileY + offY - (diagTotal - diag);
                        }
                        vec.x = 65536;
                        vec.y = 65536;
                        vec.normalize();
                        break;
                    }
                    case 2:
                        step = forward ? stepLengthsFwd[1] : stepLengthsRev[1];
                        posX = curTileX + offX + (currentDir == 0 ? remaining : step - remaining);
                        posY = curTileY + offY;
                        vec.x = 0;
                        vec.y = 65536;
                        break;
                    case 3: {
                        // diagonal: 181 / 256 is about cos(45)
                        step = forward ? stepLengthsFwd[7] : stepLengthsRev[7];
                        int diag = (remaining >> 8) * 181;
                        int diagTotal = (step >> 8) * 181;
                        if (currentDir == 0) {
                            posX = curTileX + offX + diag;
                            posY = curTileY + offY + diag;
                        } else {
                            posX = curTileX + offX + (diagTotal - diag);
                            posY = curTileY + offY + (diagTotal - diag);
                        }
                        vec.x = -65536;
                        vec.y = 65536;
                        vec.normalize();
                        break;
                    }
                    case 4:
                        step = forward ? stepLengthsFwd[1] : stepLengthsRev[1];
                        posX = curTileX + offX;
                        posY = curTileY + offY + (currentDir == 0 ? remaining : step - remaining);
                        vec.x = -65536;
                        vec.y = 0;
                        break;
                    case 6:
                        step = forward ? stepLengthsFwd[1] : stepLengthsRev[1];
                        posX = curTileX + offX + (currentDir == 0 ? -remaining : -step + remaining);
                        posY = curTileY + offY;
                        vec.x = 0;
                        vec.y = -65536;
                        break;
                    default:
                        break;
                }
                if (currentDir != 0) {
                    MathTables.rotate(vec, 270 * 65536, car.motion);
                } else {
                    MathTables.rotate(vec, 90 * 65536, car.motion);
                }
                break;
            }
            // horizontal curves
            case 2:
            // FALL THROUGH

            // vertical curves
            case 3: {
                // curve radius
                int radius;
                if (currentType == 3) {
                    radius = forward ? 84482 : 100873;
                } else {
                    radius = forward ? 30199 : 46583;
                }

                // compute current angle
                final int theta = MathTables.angleOf((remaining << 8) / (radius >> 8));

                // compute dependent on direction
                heading = 180 * 65536 - 45 * 65536 * variation;
                if (currentDir != 0) {
                    heading -= currentType == 3 ? 45 * 65536 : 90 * 65536;
                }
                int angle = heading + (currentDir == 0 ? -theta : theta);
                posX = curTileX + offX;
                posY = curTileY + offY;
                this.angle = angle;
                this.radius = radius;
                // The offset point is the circle's centre: the car sits at radius along angle,
                // with Y subtracted so positive sines move toward smaller Y, and vec points from
                // the car back to the centre before being turned into the tangent.
                posX = addScaledX(posX, angle, radius);
                posY = subScaledY(posY, angle, radius);

                // determine movement vector and sprite rotation angle
                vec.x = curTileX + offX - posX;
                vec.y = curTileY + offY - posY;
                vec.normalize();

                if (currentDir != 0) {
                    MathTables.rotate(vec, 270 * 65536, car.motion);
                } else {
                    MathTables.rotate(vec, 90 * 65536, car.motion);
                }
                break;
            }
            // intersections
            case 5: {
                // which of the two arcs of the tile the car is on, relative to the tile direction
                boolean firstArc = false;
                int pivotX = 0;
                int pivotY = 0;
                int baseAngle = 0;
                int arcDist;
                // The tile's forward step length is split in half, even on the reverse lane, and
                // each half is one arc; the second arc's distance is counted from the midpoint.
                if (remaining > stepLengthsFwd[currentType] / 2) {
                    // Dividing (d << 8) by 1028 equals d * 65536 / 263168, the ratio of arc length
                    // to the 263168 radius used below; d = 263168 gives 65536.
                    arcDist = ((remaining - stepLengthsFwd[currentType] / 2) << 8) / 1028;
                    if (currentDir == 1) {
                        firstArc = true;
                    }
                } else {
                    if (currentDir == 0) {
                        firstArc = true;
                    }
                    arcDist = (remaining << 8) / 1028;
                }
                final int theta = MathTables.angleOf(arcDist);

                // whether the angle decreases along the arc
                boolean angleDecreasing;
                if (currentDir == 0) {
                    // Whether the angle falls along the arc flips with the lane, the arc and the
                    // direction bit; direction bit clear, forward lane and first arc give an
                    // increasing angle.
                    angleDecreasing = forward ? !firstArc : firstArc;
                } else {
                    angleDecreasing = forward ? firstArc : !firstArc;
                }

                // determine the arc's pivot point
                switch (variation) {
                    case 0:
                    case 2:
                    case 4:
                    case 6: {
                        int shift;
                        // Pivots lie along X for even variations and along Y for odd ones; the
                        // sign of the shift depends on the arc and on whether the variation and
                        // lane pair is one of the four listed.
                        if (variation == 0 && forward || variation == 4 && forward
                                || variation == 2 && !forward || variation == 6 && !forward) {
                            shift = firstArc ? -254976 : 267264;
                        } else {
                            shift = firstArc ? 254976 : -267264;
                        }
                        pivotX = curTileX + offX + shift;
                        pivotY = curTileY + offY;
                        break;
                    }
                    case 1:
                    case 3:
                    case 5:
                    case 7: {
                        int shift;
                        if (variation == 1 && forward || variation == 5 && forward
                                || variation == 3 && !forward || variation == 7 && !forward) {
                            shift = firstArc ? -254976 : 267264;
                        } else {
                            shift = firstArc ? 254976 : -267264;
                        }
                        pivotX = curTileX + offX;
                        pivotY = curTileY + offY + shift;
                        break;
                    }
                    default:
                        break;
                }

                // determine the arc's start angle
                switch (variation % 4) {
                    case 0:
                        if (forward) {
                            baseAngle = firstArc ? 468757 : 12265237;
                        } else {
                            baseAngle = firstArc ? 11796480 : 0;
                        }
                        // For the second arc the pivot moves one further unit, 65536, on the axis
                        // that variation % 4 selects.
                        if (!firstArc) {
                            pivotY -= 65536;
                        }
                        break;
                    case 1:
                        if (forward) {
                            baseAngle = firstArc ? 18163477 : 6366997;
                        } else {
                            baseAngle = firstArc ? 5898240 : 17694720;
                        }
                        if (!firstArc) {
                            pivotX += 65536;
                        }
                        break;
                    case 2:
                        if (forward) {
                            baseAngle = firstArc ? 12265237 : 468757;
                        } else {
                            baseAngle = firstArc ? 0 : 11796480;
                        }
                        if (!firstArc) {
                            pivotY += 65536;
                        }
                        break;
                    case 3:
                        if (forward) {
                            baseAngle = firstArc ? 6366997 : 18163477;
                        } else {
                            baseAngle = firstArc ? 17694720 : 5898240;
                        }
                        if (!firstArc) {
                            pivotX -= 65536;
                        }
                        break;
                    default:
                        break;
                }
                if (!angleDecreasing) {
                    baseAngle -= 468757;
                }

                int worldAngle = baseAngle + (angleDecreasing ? -theta : theta);
                this.angle = worldAngle;
                posX = addScaledX(pivotX, worldAngle, 263168);
                posY = subScaledY(pivotY, worldAngle, 263168);
                vec.x = pivotX - posX;
                vec.y = pivotY - posY;

                vec.normalize();
                car.motion.update();
                if (angleDecreasing) {
                    // Unlike the other branches, the turn into car.motion follows angleDecreasing
                    // rather than the direction bit, and car.motion.update() runs first.
                    MathTables.rotate(vec, 90 * 65536, car.motion);
                } else {
                    MathTables.rotate(vec, 270 * 65536, car.motion);
                }
                break;
            }
            default:
                break;
        }
        car.posX = posX;
        car.posY = posY;

        // set heading
        final int dx = car.motion.x;
        final int dy = car.motion.y;
        // The heading is built from car.motion, which the branches above have just set, and not
        // from vec.
        heading = MathTables.atan2Angle(dx, dy);
        // Only the sign of dx picks the offset; the angle from atan2Angle carries the sign of dy.
        if (dx < 0) {
            car.heading = 270 * 65536 + heading;
        } else {
            car.heading = 90 * 65536 + heading;
        }
        return lapFinished;
    }

    // scales the remaining distance by the ratio of the opposite to the current step length
    public final int computeSpeed(CarState car) {
        final int curTileIndex = car.tile;
        final int curTileType = (tileTypes[curTileIndex] & 0xF0) >> 4;

        // Longs keep the << 16 from overflowing; the step length of the car's current lane must be
        // non-zero.
        final long currentStep = car.lane ? stepLengthsFwd[curTileType] : stepLengthsRev[curTileType];
        final long oppositeStep = car.lane ? stepLengthsRev[curTileType] : stepLengthsFwd[curTileType];
        int speedComp = (int) ((oppositeStep << 16) / currentStep);
        int scaledPos = car.trackPos >> 8;

        speedComp >>= 8;
        // Both operands lose 8 bits so the product stays in int: with current step 100000,
        // opposite 150000 and trackPos 50000, speedComp is 98304 then 384, and 195 * 384 = 74880,
        // close to the exact 75000.
        return scaledPos * speedComp;
    }

    // moves the car back by the given distance
    public final void consume(CarState car, int distance) {
        // remaining step length consumed within current tile?
        car.trackPos -= distance;
        // Several tiles may be stepped back in one call: trackPos 30 and distance 50 move the car
        // one tile back, ending at 80 if that tile's step is 100. Passability is checked from the
        // tile left to the tile entered, and any lane flip happens before the entered tile's step
        // is chosen.
        while (car.trackPos < 0) {
            // get current tile type and direction
            final int prevType = (tileTypes[car.tile] & 0xF0) >> 4;
            final int prevDir = (tileTypes[car.tile] & 0x8) >> 3;

            // move to previous tile
            if (--car.tile < 0) {
                car.tile += tileTypes.length;
                // Wrapping below the first tile undoes a lap; unlike advance, no lastIndex,
                // checkpoint or type 0 handling happens going backward.
                --car.lapCount;
            }
            // get current tile type and direction
            final int currentType = (tileTypes[car.tile] & 0xF0) >> 4;
            final int currentDir = (tileTypes[car.tile] & 0x8) >> 3;

            // switch direction if tile not passable
            if (!isPassable(prevType, currentType, prevDir, currentDir)) {
                car.lane = !car.lane;
            }

            // advance remaining step lengths
            if (car.lane) {
                car.trackPos += stepLengthsFwd[currentType];
            } else {
                car.trackPos += stepLengthsRev[currentType];
            }
        }
    }

    // point at the given angle and distance from the origin, X part
    public static final int addScaledX(int originX, int angle, int scale) {
        // Multiplies in long and drops 16 bits, treating cosOf's result and scale as 16.16 values;
        // subScaledY subtracts its term so growing sines move toward smaller Y.
        return originX + (int) ((long) MathTables.cosOf(angle) * scale >> 16);
    }


    public static final int subScaledY(int originY, int angle, int scale) {
        return originY - (int) ((long) MathTables.sinOf(angle) * scale >> 16);
    }


    // converts 16.16 track units to pixels, 64 pixels per unit
    public static final int unitsToPixels(int units) {
        // 65536 units give 64 pixels and 32768 give 32; units must stay below 1 << 25 for the
        // multiply to fit, and pixelsToUnits needs pixels below 32768.
        return (units * 64) >> 16;
    }


    public static final int pixelsToUnits(int pixels) {
        return (pixels << 16) / 64;
    }

    // get step length at given track position for the given motion direction
    public final int getStep(int index, boolean direction) {
        // Indexes past the end wrap, so an index equal to the track length reads tile 0; index
        // must not be negative, since % keeps the sign.
        index %= tileTypes.length;
        int type = (tileTypes[index] & 0xF0) >> 4;
        return direction ? stepLengthsFwd[type] : stepLengthsRev[type];
    }


    /**
     * Between different types, type 3 never connects to types 0, 1, 2 or 4, and pairs 3–7, 3–5,
     * 2–5, 1–5 and 5–6 connect only when direction bits match. Between equal types, two type 5
     * tiles never connect and two type 3 tiles only with matching bits. Every other pair connects,
     * each rule in both orders.
     */
    public final boolean isPassable(int fromType, int toType, int fromDir, int toDir) {
        boolean passable = true;
        if (fromType != toType) {
            if ((fromType == 3 && toType == 2)
                    || (fromType == 2 && toType == 3)
                    || (fromType == 3 && toType == 1)
                    || (fromType == 1 && toType == 3)
                    || (fromType == 3 && toType == 4)
                    || (fromType == 4 && toType == 3)
                    || (fromType == 3 && toType == 0)
                    || (fromType == 0 && toType == 3)
                    || (fromType == 3 && toType == 7 && toDir != fromDir)
                    || (fromType == 7 && toType == 3 && toDir != fromDir)
                    || (fromType == 3 && toType == 5 && toDir != fromDir)
                    || (fromType == 5 && toType == 3 && toDir != fromDir)
                    || (fromType == 2 && toType == 5 && toDir != fromDir)
                    || (fromType == 5 && toType == 2 && toDir != fromDir)
                    || (fromType == 1 && toType == 5 && toDir != fromDir)
                    || (fromType == 5 && toType == 1 && toDir != fromDir)
                    || (fromType == 5 && toType == 6 && toDir != fromDir)
                    || (fromType == 6 && toType == 5 && toDir != fromDir)) {
                passable = false;
            }
        } else if (toType == fromType && (toType == 5 || toType == 3 && fromDir != toDir)) {
            passable = false;
        }
        return passable;
    }

    // get distance between current track position and the target index (or the next type change if it is -1)
    public final long distanceTo(CarState car, int targetIndex) {
        // initialization
        int currentTileIndex = car.tile;
        // Returns at once without setting car.stopIndex when the car is already on the target
        // tile.
        if (currentTileIndex == targetIndex)
            return 0;

        // The sum starts with the whole step of the current tile, not only the part left after
        // car.trackPos.
        long distance = 0;

        final int trackLength = tileTypes.length;
        boolean direction = car.lane;

        // traverse track from current position to target/type change
        int currentType = (tileTypes[currentTileIndex] & 0xF0) >> 4;
        int currentDir = (tileTypes[currentTileIndex] & 0x8) >> 3;
        int nextTileIndex = currentTileIndex + 1;
        // targetIndex must be -1 or a valid tile index, and with -1 the track must hold more than
        // one type, or the loop never stops; from tile 2 with target 4, the steps of tiles 2 and 3
        // are summed and stopIndex becomes 4.
        while (true) {
            if (nextTileIndex >= trackLength) {
                nextTileIndex -= trackLength;
            }

            distance += direction ? stepLengthsFwd[currentType] : stepLengthsRev[currentType];

            // extra weight for type 4 tiles
            if (currentType == 4) {
                // Each type 4 tile adds 98304, one and a half units, on top of its step length.
                distance += 98304L;
            }

            // get next tile type
            int nextType = (tileTypes[nextTileIndex] & 0xF0) >> 4;
            int nextDir = (tileTypes[nextTileIndex] & 0x8) >> 3;

            // has target or type change been reached?
            if (nextTileIndex == targetIndex || (targetIndex == -1 && nextType != currentType)) {
                // remember where the scan stopped
                car.stopIndex = nextTileIndex;
                return distance;
            }
            // direction of movement inverted when the tile is not passable
            if (!isPassable(currentType, nextType, currentDir, nextDir)) {
                // The lane flip carries forward, so later tiles use the flipped table as advance
                // would.
                direction = !direction;
            }
            currentType = nextType;
            currentDir = nextDir;
            ++nextTileIndex;
        }
    }

    // construct track physics from track data byte array (pairs of tile position and tile type/direction)
    public final void parseTrack(byte[] data, boolean reversed) {
        int i, j, direction;
        // An odd trailing byte is ignored: 5 bytes make 2 tiles.
        final int len = data.length / 2;
        tilePositions = new short[len];
        tileTypes = new short[len];

        if (reversed) {
            // Reversed tracks are stored back to front with types 0 and 4 swapped, the direction
            // bit inverted and the variation kept, so a type byte 0x49 becomes 0x01.
            for (i = 0, j = len - 1; i < (data.length - 1); i += 2, --j) {
                tilePositions[j] = unsignedByte(data[i]);
                short tileValue = unsignedByte(data[i + 1]);
                direction = tileValue & 0x8;
                int tileType = (tileValue & 0xF0) >> 4;
                int tileDir = tileValue & 0x7;

                // swap types 4 and 0, invert direction bit
                if (tileType == 4) {
                    tileType = 0;
                } else if (tileType == 0) {
                    tileType = 4;
                }

                tileTypes[j] = (short) ((tileType << 4) | ((~direction) & 0x8) | tileDir);
            }
        } else {
            for (i = 0, j = 0; i < (data.length - 1); i += 2, ++j) {
                tilePositions[j] = unsignedByte(data[i]);
                tileTypes[j] = unsignedByte(data[i + 1]);
            }

        }

    }

    // converts signed byte to unsigned short
    public final short unsignedByte(byte n) {
        // -1 becomes 255 and 127 stays 127.
        return (short) ((n < 0 ? 256 + n : n));
    }

    /**
     * Each table is read from its own part of the resource: forward steps at byte 0, reverse steps
     * at 32, then the X and Y offsets forward and reverse at 64, 320, 576 and 832.
     */
    public static final void loadTables(ResourceReader reader) {
        // load tile step lengths
        reader.reset();
        // Entry [i][j] of an offset table is read at its base plus (8 * i + j) * 4, so
        // offsetXFwd[2][3] comes from 64 + 19 * 4 = 140. The tables are static, so one load serves
        // every instance and a reload replaces them for all.
        int i, j;
        stepLengthsFwd = new int[8];
        for (i = 0; i < stepLengthsFwd.length; ++i) {
            stepLengthsFwd[i] = reader.readInt(i * 4);
        }

        // load reverse step lengths
        reader.reset();
        stepLengthsRev = new int[8];
        for (i = 0; i < stepLengthsRev.length; ++i) {
            stepLengthsRev[i] = reader.readInt(32 + i * 4);
        }

        // load X offsets
        reader.reset();
        offsetXFwd = new int[8] [8];
        for (i = 0; i < offsetXFwd.length; ++i) {
            for (j = 0; j < offsetXFwd[i].length; ++j) {
                offsetXFwd[i] [j] = reader.readInt(64 + (8 * i + j) * 4);
            }
        }

        // load Y offsets
        reader.reset();
        offsetYFwd = new int[8] [8];
        for (i = 0; i < offsetYFwd.length; ++i) {
            for (j = 0; j < offsetYFwd[i].length; ++j) {
                offsetYFwd[i] [j] = reader.readInt(320 + (8 * i + j) * 4);
            }
        }

        // load reverse X offsets
        reader.reset();
        offsetXRev = new int[8] [8];
        for (i = 0; i < offsetXRev.length; ++i) {
            for (j = 0; j < offsetXRev[i].length; ++j) {
                offsetXRev[i] [j] = reader.readInt(576 + (8 * i + j) * 4);
            }
        }

        // load reverse Y offsets
        reader.reset();
        offsetYRev = new int[8] [8];
        for (i = 0; i < offsetYRev.length; ++i) {
            for (j = 0; j < offsetYRev[i].length; ++j) {
                offsetYRev[i] [j] = reader.readInt(832 + (8 * i + j) * 4);
            }
        }
    }

    public final void calibrate() {
        // Drives two local cars, the first with the lane CarState's constructor gives it and the
        // second with lane true, adding 5000 to trackPos between advance calls until each reports
        // a finished lap; the cars are then dropped, leaving this.angle and this.radius as the
        // last advance set them.
        CarState reverseCar = new CarState(this, null);
        while (!advance(reverseCar)) {
            reverseCar.trackPos += 5000;
        }
        CarState forwardCar = new CarState(this, null);
        forwardCar.lane = true;
        while (!advance(forwardCar)) {
            forwardCar.trackPos += 5000;
        }
    }
}
