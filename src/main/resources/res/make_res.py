#!/usr/bin/env python3
"""Makes the game's data files in this folder: python3 make_res.py

Blank placeholder art (flat colours) in the formats the code reads:
  j      track tables (TrackPhysics.loadTables), then the sine table (MathTables.load)
  a      three tile sets (back, mid, front), PNG strips of 16x16 tiles
  c e f  their collision masks, a block per tile
  d1..d7 per track: back, mid and front maps, then the track (tile position, tile type)
  g      six palettes, seven car frames, two data blocks (car_tables.py), seven shadows,
         three skid effects, seven collision maps, two leader overlays
  h      nine shared images, two splash images
A block is a big-endian int length and then its bytes.
"""
import math
import os
import struct
import zlib

import car_tables

HERE = os.path.dirname(os.path.abspath(__file__))
UNIT = 65536  # one tile, 64 pixels

# Lanes: the forward tables are the inner lane (curve radius 30199), the reverse tables the outer
# one (46583); a curve's pivot is its tile's inner corner, so the lanes lie 30199 and 46583 from
# the inner edge of a straight.
R_IN, R_OUT = 30199, 46583
CURVE_IN, CURVE_OUT = round(R_IN * math.pi / 2), round(R_OUT * math.pi / 2)
# A crossover tile is two arcs of radius 263168 turning 468757 (degrees << 16) each way.
CROSS = 2 * round(263168 * math.radians(468757 / 65536.0))
DIAGONAL = round(UNIT * math.sqrt(2))


def block(data):
    return struct.pack(">i", len(data)) + bytes(data)


def ints(values):
    return b"".join(struct.pack(">i", v) for v in values)


def write(name, data):
    with open(os.path.join(HERE, name), "wb") as out:
        out.write(data)


# ---- j: step lengths per tile type, lane offsets per type and variation, then sin 0..90 ----

def track_tables():
    steps_fwd = [UNIT, UNIT, CURVE_IN, round(84482 * math.pi / 4), UNIT, CROSS, UNIT, DIAGONAL]
    steps_rev = [UNIT, UNIT, CURVE_OUT, round(100873 * math.pi / 4), UNIT, CROSS, UNIT, DIAGONAL]
    x = [[[0] * 8 for _ in range(8)] for _ in range(2)]  # [lane][type][variation], lane 0 forward
    y = [[[0] * 8 for _ in range(8)] for _ in range(2)]
    for lane, radius in ((0, R_IN), (1, R_OUT)):
        for t in (1, 6, 7):
            # variation 0 vertical with the inner side east, 4 vertical inner side west,
            # 2 horizontal inner side north, 6 horizontal inner side south
            x[lane][t][0], y[lane][t][0] = UNIT - radius, UNIT
            x[lane][t][4], y[lane][t][4] = radius, 0
            x[lane][t][2], y[lane][t][2] = 0, radius
            x[lane][t][6], y[lane][t][6] = UNIT, UNIT - radius
        # curve pivots: the inner corner
        for v, corner in ((0, (UNIT, UNIT)), (2, (0, UNIT)), (4, (0, 0)), (6, (UNIT, 0))):
            x[lane][2][v], y[lane][2][v] = corner
        # crossovers going up a vertical side whose inner side is east: both lanes pinch toward
        # the middle between them and back
        middle = UNIT - (R_IN + R_OUT) // 2
        x[lane][5][0], y[lane][5][0] = middle, UNIT
        x[lane][5][2], y[lane][5][2] = middle, 0
    table = ints(steps_fwd) + ints(steps_rev)
    for part in (x[0], y[0], x[1], y[1]):
        table += ints(v for row in part for v in row)
    assert len(table) == 1088
    return table + ints(round(math.sin(math.radians(d)) * UNIT) for d in range(91))


# ---- tracks: rectangles of tiles, clockwise or anticlockwise, tile type = t << 4 | dir << 3 | v --

def ring(x0, y0, w, h, clockwise, crossover=False):
    """Clockwise tiles starting up the left side; anticlockwise is the same read backwards."""
    tiles = []
    left = [(x0, y) for y in range(y0 + h - 2, y0, -1)]
    for i, pos in enumerate(left):
        tiles.append((pos, 0x10))
    if crossover:
        tiles[0] = (tiles[0][0], 0x50)          # type 5, variation 0, going up
        tiles[1] = (tiles[1][0], 0x50 | 8 | 2)  # type 5, variation 2, direction bit: going up
    tiles.append(((x0, y0), 0x20))
    tiles += [((x, y0), 0x10 | 8 | 6) for x in range(x0 + 1, x0 + w - 1)]
    tiles.append(((x0 + w - 1, y0), 0x22))
    tiles += [((x0 + w - 1, y), 0x14) for y in range(y0 + 1, y0 + h - 1)]
    tiles.append(((x0 + w - 1, y0 + h - 1), 0x24))
    tiles += [((x, y0 + h - 1), 0x10 | 8 | 2) for x in range(x0 + w - 2, x0, -1)]
    tiles.append(((x0, y0 + h - 1), 0x26))
    if not clockwise:
        tiles = [(pos, kind ^ 8) for pos, kind in reversed(tiles)]
    # start on the top side's first straight, so a crossover is never tile 0; the goal is last
    start = next(i for i, (pos, kind) in enumerate(tiles) if pos[1] == y0 and kind >> 4 == 1)
    return tiles[start:] + tiles[:start]


TRACKS = [
    ring(1, 1, 4, 3, True),
    ring(1, 1, 5, 3, False),
    ring(1, 1, 5, 4, True, crossover=True),
    ring(1, 1, 6, 3, True),
    ring(1, 1, 4, 4, False),
    ring(1, 1, 6, 4, True),
    ring(1, 1, 7, 3, False),
]


def road_cells(pos, kind):
    """The 16-pixel cells of a track tile that the road covers: the band of both lanes."""
    t, v = kind >> 4, kind & 7
    cells = []
    for cy in range(4):
        for cx in range(4):
            px, py = cx * 16 + 8, cy * 16 + 8
            if t == 2:
                ix, iy = {0: (64, 64), 2: (0, 64), 4: (0, 0), 6: (64, 0)}[v]
                inner = math.hypot(px - ix, py - iy)
            else:
                inner = {0: 64 - px, 4: px, 2: py, 6: 64 - py}[v]
            if 16 <= inner < 57:
                cells.append((pos[0] * 4 + cx, pos[1] * 4 + cy))
    return cells


def maps(tiles):
    cols = (max(p[0] for p, _ in tiles) + 2) * 4
    rows = (max(p[1] for p, _ in tiles) + 2) * 4
    back = [[1] * cols for _ in range(rows)]
    mid = [[0] * cols for _ in range(rows)]
    front = [[0] * cols for _ in range(rows)]
    for pos, kind in tiles:
        for cx, cy in road_cells(pos, kind):
            back[cy][cx] = 2
            mid[cy][cx] = 1
    for r in range(rows):
        for c in range(cols):
            if r in (0, rows - 1) or c in (0, cols - 1):
                front[r][c] = 1
    return [bytes([cols, rows] + [v for row in m for v in row]) for m in (back, mid, front)]


def track_bytes(tiles):
    return bytes(b for pos, kind in tiles for b in (pos[0] << 4 | pos[1], kind))


# ---- images: palette PNGs, index 0 transparent ----

def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))


def png(rows, palette, transparent=True):
    h, w = len(rows), len(rows[0])
    raw = b"".join(b"\0" + bytes(row) for row in rows)
    plte = b"".join(bytes(c) for c in palette)
    out = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))
    out += chunk(b"PLTE", plte)
    if transparent:
        out += chunk(b"tRNS", b"\0")
    return out + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b"")


def flat(w, h, index=1):
    return [[index] * w for _ in range(h)]


def oblong(angle, w=8, h=14):
    """The car, a w x h oblong turned clockwise by angle degrees, in a frame just big enough;
    index 1 body, 2 the front quarter."""
    a = math.radians(angle)
    fw = int(math.ceil(abs(w * math.cos(a)) + abs(h * math.sin(a))))
    fh = int(math.ceil(abs(w * math.sin(a)) + abs(h * math.cos(a))))
    rows = []
    for y in range(fh):
        row = []
        for x in range(fw):
            dx, dy = x + 0.5 - fw / 2, y + 0.5 - fh / 2
            u = dx * math.cos(a) + dy * math.sin(a)    # across the car
            v = -dx * math.sin(a) + dy * math.cos(a)   # along it, front at negative v
            inside = abs(u) <= w / 2 and abs(v) <= h / 2
            row.append(0 if not inside else (2 if v < -h / 4 else 1))
        rows.append(row)
    return rows


def mask_bytes(rows):
    h, w = len(rows), len(rows[0])
    stride = (w + 7) // 8
    bits = bytearray(stride * h)
    for y in range(h):
        for x in range(w):
            if rows[y][x]:
                bits[y * stride + x // 8] |= 1 << (x % 8)
    return bytes([0, w, 0, h]) + bytes(bits)


CAR_COLOURS = [(220, 30, 30), (30, 90, 220), (240, 200, 20), (30, 170, 60), (240, 240, 240), (150, 40, 170)]


def car_palette(body):
    return [(0, 0, 0), body, tuple(c // 2 for c in body), (20, 20, 20)]


def palette_block(body):
    plte = b"".join(bytes(c) for c in car_palette(body))
    return plte + struct.pack(">I", zlib.crc32(b"PLTE" + plte))


def car_resource():
    data = b"".join(block(palette_block(c)) for c in CAR_COLOURS)
    frames = [oblong(15 * k) for k in range(7)]
    data += b"".join(block(png(f, car_palette((128, 128, 128)))) for f in frames)
    data += block(ints(car_tables.BLOCK_A)) + block(ints(car_tables.BLOCK_B))
    shade = [(0, 0, 0), (40, 40, 40), (40, 40, 40)]
    data += b"".join(block(png(f, shade)) for f in frames)
    for size in (6, 10, 14):
        puff = [[1 if math.hypot(x - size / 2 + 0.5, y - size / 2 + 0.5) <= size / 2 else 0
                 for x in range(size)] for y in range(size)]
        data += block(png(puff, [(0, 0, 0), (200, 200, 200)]))
    data += b"".join(block(mask_bytes(f)) for f in frames)
    for colour in ((40, 200, 40), (220, 40, 40)):  # player leads, opponent leads
        data += block(png(flat(20, 8), [(0, 0, 0), colour]))
    return data


def tile_resources():
    sets = [
        [(0, 0, 0), (40, 140, 40), (90, 90, 90)],  # back: grass, road
        [(0, 0, 0), (110, 110, 110)],              # mid: the raised road
        [(0, 0, 0), (150, 90, 40)],                # front: walls
    ]
    tiles, masks = b"", []
    for i, colours in enumerate(sets):
        strip = [[(x // 16) for x in range(16 * len(colours))] for _ in range(16)]
        tiles += block(png(strip, colours))
        # the back layer is never hit; the mid and front layers' tiles are solid
        masks.append(b"".join(block(mask_bytes(flat(16, 16, 1 if i and n else 0)))
                              for n in range(len(colours))))
    return tiles, masks


def shared_images():
    menu = [(0, 0, 0), (20, 40, 90), (40, 70, 140), (255, 220, 0), (230, 230, 230), (90, 90, 90)]
    images = [
        flat(130, 34, 1),                                   # background top
        flat(130, 16, 2),                                   # background middle, tiled
        flat(130, 20, 1),                                   # background bottom
        [[3 if abs(x - 3) <= 3 - y else 0 for x in range(7)] for y in range(4)],  # arrow down
        [[3 if y <= 3 - abs(x - 3) or x <= 3 - abs(y - 3) else 0 for x in range(4)]
         for y in range(7)],                                # selection icon, pointing right
        [[4 if x in (0, 9) or y in (0, 11) else 0 for x in range(10)] for y in range(12)],
        flat(10, 8, 3),                                     # bar fill
        flat(2, 8, 3),                                      # bar fill end
        flat(2, 12, 4),                                     # bar frame end
        flat(100, 60, 2),                                   # splash 1
        flat(120, 80, 1),                                   # splash 2
    ]
    return b"".join(block(png(img, menu)) for img in images)


def main():
    write("j", track_tables())
    tiles, masks = tile_resources()
    write("a", tiles)
    for name, mask in zip("cef", masks):
        write(name, mask)
    for n, tiles_of_track in enumerate(TRACKS, 1):
        write("d%d" % n, b"".join(block(m) for m in maps(tiles_of_track))
              + block(track_bytes(tiles_of_track)))
    write("g", car_resource())
    write("h", shared_images())


if __name__ == "__main__":
    main()
