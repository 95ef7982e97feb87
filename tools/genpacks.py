#!/usr/bin/env python3
"""Writes the resource packs src/main/resources/1..7 that Strings reads (pack "/n" = folder n/,
entry i = file n/i, little-endian). Layouts: shared/design/resources.md; the readers in the
GameView sources are the truth. Run from the repo root: python3 tools/genpacks.py
Images and sprite sheets are placeholders: right sizes and counts, transparent pixels (except the
road textures and backdrops, which are plain colours so a race shows a road)."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
u8 = lambda *v: bytes(x & 255 for x in v)
s16 = lambda *v: b''.join(struct.pack('<H', x & 0xFFFF) for x in v)
rgb = lambda c: u8(c >> 16, c >> 8, c)
written = {}


def put(pack, entry, data):
    d = os.path.join(OUT, str(pack))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, str(entry)), 'wb') as f:
        f.write(data)
    written[pack] = written.get(pack, 0) + len(data)


# ---------------------------------------------------------------- texts (/3, /1 entry 0)
# GameView.FONT_CHAR_CODES; codes 513..559 stand for Cyrillic U+0401..U+042F (SpriteSheet.layoutText).
FONT = [48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59, 63, 33, 39, 34, 38,
        60, 62, 64, 169, 164, 35, 42, 176, 186, 36] + list(range(65, 91)) + [
        192, 193, 194, 195, 196, 199, 200, 201, 202, 203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218,
        219, 220, 223, 161, 191, 528, 529, 530, 531, 532, 533, 513] + list(range(534, 560)) + [
        304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379]
GLYPHS = {chr(c + 512 if 513 <= c <= 559 else c) for c in FONT}
assert len(FONT) == 134


PARA = set(range(279, 298)) | set(range(30, 163)) | set(range(197, 207)) | set(range(259, 266)) | {7, 8, 9, 10, 21, 94, 95, 303}


def check(i, s):
    for k, ch in enumerate(s):
        c = ch.upper() if 'a' <= ch <= 'z' else ch
        assert c in GLYPHS or ch in ' \n' or (ch == '\u00a5' and k == 0), 'text %d: %r' % (i, ch)
    # SpriteSheet lays out at most 80 glyphs per call; paragraphs are wrapped into lines first.
    assert max(len(w) for w in s.split()) <= 20 if i in PARA and s else len(s.replace(' ', '')) <= 40, i
    assert not 197 <= i <= 206 or max(len(x) for x in s.split('\n')) <= 28, i


def table(texts, count):
    out = s16(count)
    for i in range(count):
        s = texts.get(i, '')
        check(i, s)
        b = s.encode('utf-8')
        out += s16(len(b)) + b
    return out


TIPS = {259: 'TIP: HOLD BOOST ON LONG STRAIGHTS.', 260: 'TIP: BRAKE BEFORE THE CORNER, NOT IN IT.',
        261: 'TIP: TUNING PARTS GET CHEAPER TO REACH AS YOUR MONEY GROWS.',
        262: 'TIP: WIN A DUEL TO PUT A NEW CAR ON SALE.', 263: 'TIP: GOLD MEDALS RAISE YOUR COMPLETION.',
        264: 'TIP: REPUTATION OPENS NEW LEVELS AND EVENTS.', 265: 'TIP: ITEMS GIVE A BONUS IN EVERY RACE.'}
MODES = {292: 'CIRCUIT RACE: FINISH IN THE TOP 3 AFTER THE LAST LAP.',
         293: 'TAKEDOWN: KNOCK OUT AS MANY RIVALS AS YOU CAN BEFORE THE FINISH.',
         294: 'ENDURANCE: KEEP GOING AS LONG AS YOU CAN. EACH TARGET TIME YOU PASS EARNS A BETTER MEDAL.',
         295: 'TIME TRIAL: DRIVE THE LAPS ALONE. FINISH UNDER THE TARGET TIMES FOR A MEDAL.',
         296: 'SPEED TRAP: REACH THE TARGET SPEED BEFORE THE TIME RUNS OUT.',
         297: 'DUEL: BEAT ONE RIVAL TO THE LINE. YOUR STAKE IS PAID BACK TWICE IF YOU WIN.'}
CARS = {197: 'RUNABOUT\nSMALL, LIGHT AND EASY.', 198: 'MESA 2.0\nA TOUGH LITTLE PICKUP.',
        199: 'STRADA V6\nA SMOOTH, STRONG SALOON.', 200: 'HATCH GT\nNIMBLE ON TIGHT STREETS.',
        201: 'PONY 302\nA LOUD CLASSIC COUPE.', 202: 'KESTREL S\nA ROADSTER FOR CORNERS.',
        203: 'HALCYON V8\nA BIG ENGINE, A BIG SOUND.', 204: 'MERIDIAN GT\nFAST AND COMFORTABLE.',
        205: 'ARROW TURBO\nA TURBO THAT PULLS HARD.', 206: 'ZENITH X1\nTHE FASTEST CAR IN TOWN.'}
CREDITS = ['\u00a5RACING GAME', 'VERSION ', '', '\u00a5GAME DESIGN', 'THE DESIGN TEAM', '', '\u00a5PROGRAMMING',
           'THE ENGINE TEAM', 'THE TOOLS TEAM', '', '\u00a5ART', 'THE ART TEAM', '', '\u00a5MUSIC AND SOUND',
           'THE SOUND TEAM', '', '\u00a5TESTING', 'THE TEST TEAM', '', '\u00a5PRODUCTION', 'THE PRODUCTION TEAM', '',
           '\u00a5THANKS', 'EVERYONE WHO PLAYED', 'THE EARLY VERSIONS', '', 'ALL CARS, PLACES AND NAMES',
           'IN THIS GAME ARE INVENTED.']
MENU = {0: 'OK', 1: 'SELECT', 2: 'BACK', 3: 'SPECIAL EVENT', 5: 'QUIT THE GAME?', 6: 'BUY?', 7: 'LOCKED',
        8: 'WIN THE DUEL OF THIS LEVEL TO PUT THIS CAR ON SALE:', 9: 'ONLY ONE CAR MAY ENTER THIS EVENT.',
        10: 'MAKE THIS CAR ACTIVE IN THE GARAGE FIRST:', 11: 'NOT ENOUGH MONEY', 12: 'ENABLE SOUND?',
        13: 'NO', 14: 'YES', 15: 'SOUND', 16: 'ON', 17: 'OFF', 18: 'KM/H', 19: 'MPH', 20: 'HP', 21: 'S', 22: '%',
        23: 'UNITS', 28: 'RESET DATA',
        # 162 is the last credits line; 163 the main menu header; 166 the options item and title;
        # 170..172 the optional extra main menu entry; 173 the promotion page title.
        162: 'THANK YOU FOR PLAYING!', 163: 'MAIN MENU', 164: 'QUICK RACE', 165: 'CAREER', 166: 'OPTIONS',
        167: 'HELP', 168: 'CREDITS', 169: 'EXIT', 170: 'MORE GAMES', 171: 'EXTRAS', 172: 'FREE CHAT',
        173: 'MORE GAMES', 174: 'GARAGE',
        # Garage rows (LevelTables.menuTextIds): 176 cars, 180 tuning, 179 items, 175 level select; each
        # is also the title of the screen its row opens. 177 is the event select title.
        175: 'LEVELS', 176: 'CARS', 177: 'EVENTS', 179: 'ITEMS', 180: 'TUNING',
        182: 'YOUR NAME', 184: 'RESULTS', 185: 'STATISTICS', 186: 'GO RACING', 187: 'LEVEL', 188: 'COMPLETED:',
        # Car stat labels (HudTables.statLabels), each shown with ":" and a value after it.
        189: 'TOP SPEED', 190: 'POWER', 191: 'ACCELERATION', 192: 'HANDLING',
        # Statistics rows (HudTables.labelIds): 314..316 (the medal names below), owned cars, items.
        193: 'CARS OWNED', 194: 'ITEMS UNLOCKED', 195: 'NEXT',
        # 208..212: the region of each level (LEVEL_TABLE column 3), shown after 207.
        207: 'REGION:', 208: 'NORTH', 209: 'CENTRE', 210: 'SOUTH', 211: 'EAST', 212: 'WEST',
        214: 'HARBOUR', 215: 'OLD TOWN', 216: 'CANYON', 217: 'SNOW PASS', 218: 'COAST ROAD', 219: 'NIGHT CITY',
        227: 'CIRCUIT RACE', 228: 'TAKEDOWN', 229: 'TIME TRIAL', 230: 'SPEED TRAP', 231: 'ENDURANCE', 232: 'DUEL',
        233: ' M', 234: 'BEST: ', 236: 'LOCKED', 240: 'TOTAL',
        # Items (LevelTables.tableRows): names 237..239, descriptions 281..283 (getParagraph). 237 is
        # also the reset question (state 34); 281 and 282 are also help pages.
        237: 'FULL RESET', 238: 'INSURANCE', 239: 'FAN CLUB', 283: 'YOU EARN 20% MORE REPUTATION IN EVERY RACE.',
        # upgrade categories (pack /1 entry 5): 241..249; tier names 250..252
        241: 'PAINT', 242: 'DECALS', 243: 'ENGINE', 244: 'TURBO', 245: 'GEARBOX', 246: 'TIRES', 247: 'BRAKES',
        248: 'NITRO', 249: 'BODY', 250: 'STOCK', 251: 'STAGE', 252: 'STYLE',
        257: 'NEW UNLOCKS', 266: 'REQUIRES LEVEL ', 267: 'WELL DONE!', 268: 'A NEW LEVEL IS OPEN:',
        269: 'NEW EVENTS ARE OPEN:', 270: 'A NEW CAR IS FOR SALE:', 271: 'NEW PARTS ARE FOR SALE:',
        272: 'A NEW ITEM IS YOURS:', 273: 'YOU WON', 274: 'TRY AGAIN', 275: 'GOLD', 276: 'SILVER', 277: 'BRONZE',
        278: ' TAKEDOWNS',
        279: 'WELCOME! WIN EVENTS IN SIX LEVELS, EARN MONEY AND REPUTATION, AND BUILD UP YOUR GARAGE.',
        280: 'CONTROLS: UP OR 2 SPEEDS UP, DOWN OR 8 BRAKES, LEFT/RIGHT OR 4/6 STEER. 5 USES BOOST. '
             'THE LEFT SOFT KEY PAUSES.',
        281: 'BOOST: DRIVING FAST AND CLOSE TO OTHER CARS FILLS THE GAUGE. WITH THE FULL RESET ITEM IT '
             'STARTS EVERY RACE FULL.',
        282: 'MONEY: EVERY RACE PAYS BY PLACE, PLUS WHAT YOU EARN ON THE ROAD. A CRASH COSTS HALF OF IT, '
             'OR ONLY 1 $ WITH THE INSURANCE ITEM.',
        284: 'GARAGE: IN CARS, BUY CARS AND CHOOSE THE ACTIVE CAR AND ITS PAINT.',
        285: 'TUNING: BUY AND FIT PARTS. THE BARS SHOW HOW A PART CHANGES THE CAR.',
        286: 'ITEMS: CHOOSE ONE ITEM. IT HELPS YOU IN EVERY RACE.',
        288: 'REPUTATION: RACES RAISE YOUR REPUTATION. NEW LEVELS BRING NEW LEVELS, EVENTS AND PARTS.',
        289: 'MEDALS: FINISH AN EVENT WELL TO WIN GOLD, SILVER OR BRONZE. EACH FIRST MEDAL ADDS TO YOUR COMPLETION.',
        290: 'OPTIONS: SWITCH SOUND AND SPEED UNITS, OR RESET ALL YOUR PROGRESS.',
        301: 'REPUTATION', 302: 'NEW LEVEL!', 303: 'FAN CLUB: +20% REPUTATION!', 304: 'RANK:',
        305: 'ROOKIE', 306: 'AMATEUR', 307: 'STREET RACER', 308: 'SEMI-PRO', 309: 'PRO', 310: 'EXPERT',
        311: 'ELITE', 312: 'CHAMPION', 313: 'LEGEND', 314: 'GOLD MEDAL', 315: 'SILVER MEDAL', 316: 'BRONZE MEDAL',
        318: 'PLACE', 319: 'TAKEDOWNS', 320: 'DESTRUCTION', 321: 'FAST PASSES', 322: 'TOP SPEED', 323: 'DRIFTS',
        324: 'JUMPS', 325: 'CRASHES', 326: 'SPECIAL', 327: 'DUEL PRIZE', 328: '$', 330: 'FOR SALE',
        331: 'PRESS ANY KEY'}
MENU.update(TIPS)
MENU.update(MODES)
MENU.update(CARS)
MENU.update({30 + i: s for i, s in enumerate(CREDITS)})
ALERTS = ['TAKEDOWN!', 'DOUBLE TAKEDOWN!', 'NEAR MISS!', 'ONCOMING!', 'DRIFT!', 'SPEED BONUS!', 'SLIPSTREAM!',
          'OVERTAKE!', 'CLEAN PASS!', 'CLOSE CALL!', 'SIDESWIPE!', 'WALL RIDE!', 'COMBO!', 'SUPER COMBO!',
          'TRAFFIC CHECK!', 'JUMP ', 'WRECKED!', 'AIR TIME!', 'HEAD ON!', 'PERFECT START!', 'BEST LAP!']
RACE = {0: 'OK', 1: 'SELECT', 2: 'BACK', 3: 'PAUSE', 4: 'RESUME', 5: 'INSTRUCTIONS', 7: 'UNITS: ', 8: 'RESTART',
        9: 'QUIT RACE', 10: 'SAVE AND QUIT', 12: 'SOUND: ', 13: 'OFF', 14: 'ON', 15: '+30 S PENALTY',
        18: 'ARE YOU SURE?', 19: 'NO', 20: 'YES',
        21: 'UP OR 2: SPEED UP\nDOWN OR 8: BRAKE\nLEFT/RIGHT OR 4/6: STEER\n5: BOOST\nLEFT SOFT KEY: PAUSE',
        23: 'LAP', 24: 'RETRY?', 25: 'KM/H', 26: 'MPH', 47: 'TIME', 48: 'TIME', 49: 'RACE OVER', 62: 'YOU WIN!',
        63: 'YOU LOSE', 66: 'GOLD', 67: 'SILVER', 68: 'BRONZE', 69: 'TOTAL', 70: 'CRASHED!', 72: 'GET READY',
        94: 'FULL RESET: YOUR BOOST GAUGE IS FULL.', 95: 'INSURANCE: THIS CRASH COSTS ONLY 1 $.',
        103: 'PRESS 5 TO CONTINUE', 106: ' M', 107: ' FT', 108: '$'}
RACE.update({73 + i: s for i, s in enumerate(ALERTS)})
RACE.update(TIPS)
RACE.update(MODES)
BOOT = {0: 'OK', 1: 'SELECT', 2: 'LOADING...'}
BOOT.update(TIPS)


# ---------------------------------------------------------------- images (/4)
def png(w, h, pal, pix=None):
    """Palette PNG; pal = [(r,g,b,a)], pix(x,y) -> palette index (default 0)."""
    raw = b''.join(b'\0' + bytes(pix(x, y) if pix else 0 for x in range(w)) for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', b''.join(bytes(c[:3]) for c in pal)) + chunk(b'tRNS', bytes(c[3] for c in pal))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


CLEAR = (0, 0, 0, 0)
c4 = lambda c: (c >> 16 & 255, c >> 8 & 255, c & 255, 255)


def road(kerb):
    # Columns 0..63 run from the road edge to its centre (the row is mirrored); rows are depth bands.
    def pix(x, y):
        return 1 if x < 4 else 2 if x < 7 else 3 if x > 61 and kerb else 0
    return png(64, 16, [c4(0x5a5a60), c4(0xc02020 if kerb else 0xf0f0f0), c4(0xf0f0f0), c4(0xe0e0e0)], pix)


def hills(col, seed):
    return png(240, 40, [CLEAR, c4(col)], lambda x, y: 1 if y > 22 + ((x * seed // 7 + x // 3) % 17) - 8 else 0)


# ---------------------------------------------------------------- sprite sheets (/4, /5)
def sheet(mods, frames, anims, npal=5):
    """mods [(w,h)]; frames [(firstFmodule, n)] over fmods [(module,x,y,flip)]; anims [[frame]].
    1 bpp, every pixel index 0 = transparent; palettes {transparent, white}."""
    fm, fr = frames
    d = b'\0\0' + struct.pack('<I', 0x01000000) + s16(len(mods)) + b''.join(u8(w, h) for w, h in mods)
    d += s16(len(fm)) + b''.join(u8(m, x, y, f) for m, x, y, f in fm)
    d += s16(len(fr)) + b''.join(u8(n, 0) + s16(first) for first, n in fr) + bytes(4 * len(fr))
    af = [f for a in anims for f in a]
    d += s16(len(af)) + b''.join(u8(f, 1, 0, 0, 0) for f in af)
    d += s16(len(anims))
    k = 0
    for a in anims:
        d += u8(len(a), 0) + s16(k)
        k += len(a)
    d += s16(0x5515) + u8(npal, 2) + s16(0, -1) * npal + s16(0x0200)
    for w, h in mods:
        assert w * h % 8 == 0 and w * h <= 15000 and w < 255
        d += s16(w * h // 8) + bytes(w * h // 8)
    return d


def generic(n=48, anims=8, aframes=4, npal=5, size=(8, 8), extra=None):
    """n modules; frame i = module i at (0,0); anim a = frames a*aframes.. (mod n)."""
    fm = [(i, 0, 0, 0) for i in range(n)]
    fr = [(i, 1) for i in range(n)]
    if extra:  # frame index -> list of (module,x,y): a frame with several fmodules
        for f, parts in extra.items():
            fr[f] = (len(fm), len(parts))
            fm += [(m, x, y, 0) for m, x, y in parts]
    mods = [size] + [(8, 8)] * (n - 1)
    return sheet(mods, (fm, fr), [[(a * aframes + k) % n for k in range(aframes)] for a in range(anims)], npal)


def font(w, h, frames=134, extra_mod=None):
    """One glyph module shared by every frame (all frames use fmodule 0); anim 0 = the 134 glyphs."""
    mods = [(w, h)] + ([extra_mod] if extra_mod else [])
    fm = [(0, 0, 0, 0)] + ([(1, 0, 0, 0)] if extra_mod else [])
    fr = [(0, 1)] * frames
    if extra_mod:
        fr[134] = (1, 1)  # font 3 frame 134: the boost gauge
    return sheet(mods, (fm, fr), [list(range(134))], 5)


# ---------------------------------------------------------------- levels (/2)
# Level entries 0..5 (LEVEL_TABLE column 0). Track = sections (count, curve, hill amplitude, flags, lane cut).
# curve/pitch are signed 5-bit (x 2048/360 angle units): curve is the turn per segment, pitch the
# absolute slope. Segment flags: 0xC0 tunnel roof, 0x40|t side walls of wall type t, 0x20 ends a wall.
# Entry e is raced as LEVEL_TABLE row {0:0, 1:2, 2:3, 3:1, 4:4, 5:5}[e]; entry 3 always snows (GameView.11).
# rank = the event unlock byte (rank tier needed for the quick race), in CITY_RESPECT_LEVELS order.
LEVELS = [
    dict(look=0, city=True, rain=False, rank=0, secs=[(12, 0, 0), (15, 6, 0), (10, 0, 3), (12, -4, 0),
         (20, 0, 0, 0xC0), (15, 6, 0), (14, 0, 4), (10, -5, 0), (15, 6, 0), (16, 0, 2), (15, 6, 0)]),
    dict(look=2, city=True, rain=True, rank=1, secs=[(14, 0, 0), (12, 7, 0), (8, 0, 0, 0, 0x10), (12, -7, 2),
         (18, 0, 0, 0xC0), (12, 7, 0), (14, 0, 3), (12, 7, 0), (10, -4, 0), (16, 0, 0), (12, 7, 0)]),
    dict(look=3, city=False, rain=False, rank=4, secs=[(20, 0, 0), (16, 5, 8), (24, 0, 0), (14, -5, 6),
         (16, 6, 0), (26, 0, 9), (16, 5, 0), (18, 0, 5), (16, 6, 0)]),
    dict(look=1, city=False, rain=False, rank=3, secs=[(10, 0, 0), (18, 5, 6), (12, 0, 0), (16, -6, 5),
         (14, 4, 0), (20, 0, 7), (18, 5, 0), (12, -3, 4), (20, 6, 0), (10, 0, 0)]),
    dict(look=4, city=False, rain=True, rank=2, secs=[(16, 0, 0), (14, 5, 0), (20, 0, 3, 0x40), (14, -6, 0),
         (12, 6, 4), (20, 0, 0, 0x40), (16, 6, 0), (14, -4, 5), (18, 6, 0), (12, 0, 0)]),
    dict(look=5, city=True, rain=False, rank=5, secs=[(10, 0, 0), (10, 8, 0), (14, 0, 4), (10, -8, 0),
         (16, 0, 0, 0xC0), (10, 8, 0), (12, 0, 6), (10, 8, 0), (8, 0, 0, 0, 0x10), (12, -6, 0), (14, 8, 0),
         (16, 0, 3)])]
# Backdrop palette per look: sky, gap, far band, hills, ground even/odd, fog.
LOOKS = [(0x6ca8e0, 0xa8d0f0, 0x8fb8d8, 0x3c7848, 0x3c8c3c, 0x348034, 0xb0c8d8),
         (0x9cc4ec, 0xe0ecf8, 0xc8d8e8, 0x8898a8, 0xe8eef4, 0xd8e0e8, 0xe0e8f0),
         (0x5890d0, 0x98c0e8, 0x7898b8, 0x505868, 0x607060, 0x586858, 0x9aaabb),
         (0xe0a860, 0xf0d0a0, 0xd09868, 0xa05a30, 0xd8b070, 0xd0a868, 0xf0d8b0),
         (0x70b0e8, 0xb8e0f8, 0x90c0e0, 0x407858, 0x48a048, 0x409440, 0xc0d8e8),
         (0x101830, 0x202848, 0x182038, 0x303850, 0x283028, 0x202820, 0x181c28)]


def segments(lv):
    packed, flags = [], []
    for sec in lv['secs']:
        n, curve, hill = sec[:3]
        fl = sec[3] if len(sec) > 3 else 0
        cut = sec[4] if len(sec) > 4 else 0
        for i in range(n):
            pitch = round(hill * [0, 1, 2, 1, 0, -1, -2, -1][i * 8 // n] / 2) if hill else 0
            packed.append((curve & 31) << 11 | (pitch & 31) << 6 | cut)
            flags.append(fl | (0x20 if fl and i == n - 1 else 0))
    markers = []
    for i in range(len(packed)):
        m = 0
        if flags[i] & 0xC0 == 0xC0:
            m = 0
        elif lv['city'] and i % 2 == 0:
            m = 0x2000 | (i // 2 % 3) | (0x800 if i % 4 == 0 else 0)  # building block, left when mirrored
        elif not lv['city'] and i % 3 == 0:
            m = 0x3000 | (i // 3 % 2) | (0x800 if i % 6 == 0 else 0)  # vector tree or post
        if i % 25 == 5:
            m = 0x1000 | (0x800 if i % 50 == 5 else 0)  # billboard placement 0
        if i % 25 == 15:
            m = 0x4000  # speed camera (placement 0): passing it fast takes the speed snapshot
        markers.append(m)
    return packed, markers, flags


def level(idx, lv):
    packed, markers, flags = segments(lv)
    n = len(packed)
    sky, gap, far, hill, g0, g1, fog = LOOKS[lv['look']]
    # Mode 5 (the duel with the wager) is entry 4, the event only car DUEL_REQUIRED_CARS[level] may
    # enter: handleEventMenu puts the cursor back on entry 4 when the wager screen is left.
    modes = [3, 0, 1, 2, 5] if idx == 0 else [0, 3, 1, 4 if idx % 2 else 2, 5]
    goals = {0: (0, 0, 0), 1: (12, 8, 4), 2: (40, 60, 80), 3: (75, 90, 110), 4: (0, 0, 0), 5: (0, 0, 0)}
    d = u8(5)
    for e, mode in enumerate(modes):
        g = goals[mode] if mode != 3 else tuple(x + 10 * lv['rank'] for x in goals[3])
        laps = 2 if mode in (2, 3) else 3 if mode == 1 else 2
        outline = bytes((1 << 5 if (k // 4) % 2 else 2 << 5) | (18 + (k * (idx + 3)) % 7) for k in range(32))
        keys = [(0, 1, 0), (0, 9, 0)]
        if lv['rain'] and e % 2 == 1:
            keys = [(120, 1, 0), (230, 2, n // 2)]
        d += u8(mode) + s16(*g) + u8(0, laps, lv['rank']) + s16(min(n * 10 * laps, 32000)) + u8(0, 128) + outline
        d += u8(len(keys)) + b''.join(s16(v) + u8(lap) + s16(p) for v, lap, p in keys)
        d += s16(n) + s16(*[0] * n)  # per-event marker overrides: none
    d += u8(4 + 2 * lv['look'], 5 + 2 * lv['look'])  # /4 backdrop images (far, near)
    d += u8(0, 0, 128, 96)  # backdrop y = 66 + byte; far / near parallax divisors (must be != 0)
    d += rgb(sky) + rgb(gap) + rgb(0x505050) + rgb(hill if lv['look'] != 5 else 0x101010) + rgb(fog)
    d += s16(5120) + u8(2, 3) + s16(50, 0, 1000)  # fog start; road textures even/odd; gradient
    d += rgb(g0) + rgb(g1) + u8(0, 0, 0) + s16(259, 0)  # ground even/odd; road half width: 518 wide at the near plane, the widest road strip
    d += rgb(sky) + rgb(far) + u8(0x37) + rgb(g0) + rgb(0x202020) + u8(255)  # sky by angle; 3 lanes
    d += rgb(0x808890) + rgb(0x505860) + rgb(0x707880) + rgb(0x484e58) + rgb(0x9098a0)  # tunnel colours
    d += s16(256, 1, 1400) + rgb(0xc83030) + rgb(0xf0f0f0)  # cap; roof height; upright blocks
    d += s16(200) + u8(48, 64, 96)  # block gap from the road edge; block face shading
    blocks = [(0x8090a8, 700, 2400), (0xa89070, 500, 1600), (0x708870, 900, 3200)]
    d += u8(len(blocks)) + b''.join(rgb(c) + s16(w, h) for c, w, h in blocks)  # colour, width, height
    d += s16(1) + u8(24, 0, 255, 255) + s16(0, 0)  # billboard 0 = /5 sprite 24 frame 0
    tree = [(0, 0x6a4a2a), (1, (680, 0, 60, 500)), (0, 0x2e7d32), (1, (600, 400, 220, 700))]
    post = [(0, 0xd0d0d0), (1, (700, 0, 40, 300)), (0, 0xc03030), (1, (690, 300, 60, 80))]
    d += s16(2)  # vector shapes: no point pairs; records 0 = colour, 1 = rectangle x, y, w, h
    for recs in (tree, post):
        d += u8(0, len(recs)) + b''.join(u8(t) + (rgb(v) if t == 0 else s16(*v)) for t, v in recs)
    d += s16(1) + s16(150) + u8(3) + rgb(0xb0b0b8) + rgb(0xe0e0e8)  # wall type 0
    d += s16(1) + u8(0) + s16(900)  # placement 0: billboard 0, x offset
    d += u8(0) + s16(n) + s16(*packed) + s16(*markers) + u8(*flags)
    return d


# ---------------------------------------------------------------- vehicles (/7)
# CAR_TABLE order 0..9; tier = value rank (cars 0,1 free ... car 8 top); entry 10 = rival.
TIER = [0, 1, 4, 5, 2, 8, 6, 7, 9, 3, 6]
COLOURS = [(0xd02020, 0x2050c0, 0xf0f0f0), (0xf0c020, 0x202020), (0x20a040, 0xf0f0f0, 0x303030),
           (0x2050c0, 0xd02020, 0xe0e0e0, 0x202020), (0xe07010, 0x202020), (0x202020, 0xd02020, 0xf0f0f0),
           (0xa0a8b0, 0x203060, 0x602020), (0x30c0e0, 0xf0f0f0, 0x202020, 0xe02080), (0x101010, 0xc0c0c0),
           (0x806040, 0x2050c0), (0x303030,)]


def car(i):
    t = TIER[i]
    top = 170 + 12 * t
    # radius = half the car's width: about a quarter of a lane (GameView.laneWidth, 172 on the 259 road)
    d = u8(12, 1) + s16(34 + 2 * t, (95 - 5 * t) * 256 // 10)  # /5 race sprite slot, solid, radius, grip
    d += s16(top * 45 // 100, top * 6 // 10, top, top * 125 // 100) + u8(5) + s16(*[top * k // 5 for k in range(1, 6)])  # off-road, fade, top, boost top; 5 shift points
    d += u8(40 + 3 * t, 35 + 2 * t, 10 + t, 50, 50, 120 + 8 * t, 50, 50, 20, 0, 1)  # params
    d += bytes(6)  # six empty trail lists
    d += u8(len(COLOURS[i])) + b''.join(rgb(c) for c in COLOURS[i]) + u8(255)
    d += s16(top, 90 + 25 * t) + u8(95 - 5 * t, 60 + 3 * t)  # shown: km/h, hp, 0-100 in tenths, grip %
    d += u8(8) + b''.join(u8(c) + s16(15) for c in range(1, 9))  # tiers 0..3 of categories 1..8 exist
    return d


# ---------------------------------------------------------------- /1 entry 5: upgrade table
def upgrades():
    d = u8(5, 5, 6, 4)  # % per delta step for stats 1..4 (speed, power, 0-100 time, grip)
    cats = [(241, 7, 250, 251, None), (242, 8, 250, 252, None), (243, 9, 250, 251, (1, 2, 0, 0)),
            (244, 11, 250, 251, (0, 2, 1, 0)), (245, 12, 250, 251, (1, 0, 1, 0)), (246, 13, 250, 251, (0, 0, 0, 2)),
            (247, 14, 250, 251, (0, 0, 0, 1)), (248, 15, 250, 251, (0, 1, 2, 0)), (249, 16, 250, 251, (1, 0, 1, -1))]
    for name, icon, stock, tier, deltas in cats:
        d += s16(name) + u8(icon, 4) + s16(stock)
        for j in (1, 2, 3):
            dl = [x * j if x > 0 else x for x in deltas] if deltas else [0, 0, 0, 0]
            sign = sum(1 << k for k in range(4) if dl[k] < 0)
            price = (0, 3, 8, 20)[j] if deltas is None else (0, 5, 15, 40)[j] * (1 + (name - 243) // 3)
            d += s16(tier | sign << 12) + u8(0, price)
            d += s16(sum(min(abs(x), 15) << 4 * k for k, x in enumerate(dl)))
    return d


# ---------------------------------------------------------------- sounds (/6)
def midi(note, ticks=96):
    trk = u8(0, 0xC0, 0, 0, 0x90, note, 100, ticks & 127, 0x80, note, 0, 0, 0xFF, 0x2F, 0)
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk


def main():
    put(1, 0, s16(0))  # boot text table: empty
    for i, m in enumerate([(1, 1, 8, 4), (1, 2, 8, 5), (1, 2, 10, 6), (1, 2, 12, 7)]):
        put(1, 1 + i, s16(*m))  # font metrics: spacing, line gap, line height, space advance + spacing
    put(1, 5, upgrades())
    for i, lv in enumerate(LEVELS):
        put(2, i, level(i, lv))
    put(3, 0, table(MENU, 332))
    put(3, 1, table(RACE, 298))
    put(3, 2, table(BOOT, 266))
    put(4, 1, png(120, 60, [CLEAR]))  # logo
    put(4, 2, road(True))
    put(4, 3, road(False))
    for look, (sky, gap, far, hill, g0, g1, fog) in enumerate(LOOKS):
        put(4, 4 + 2 * look, png(240, 40, [CLEAR, c4(far), c4(gap)], lambda x, y: 2 if y < 20 else 1 if y > 28 + (x // 20) % 3 * 4 else 2))
        put(4, 5 + 2 * look, hills(hill, look + 3))
    put(4, 36, png(32, 32, [CLEAR]))  # picture of sprite 10 (its module 0 is 32x32)
    for e in [26, 27] + list(range(28, 34)):
        put(4, e, generic(8, 2, 2, 2, (64, 32) if e >= 28 else (8, 8)))
    put(5, 0, font(6, 8))
    put(5, 1, font(7, 8))
    put(5, 2, font(8, 10))
    put(5, 3, font(10, 12, 160, (64, 8)))
    mapx = [(7, -70, -40), (7, -30, -60), (7, 10, -30), (7, 50, -50), (7, 60, 10), (7, -40, 20)]  # level map spots
    # Sprite 9 keeps only modules 8..21 (GameView loads it with 8, 21), so its frames, such as the car
    # overlays 32..39 (CAR_TABLE column 5), all use one of those modules.
    over = {f: [(8 + f % 14, 0, 0)] for f in list(range(8)) + list(range(22, 48))}
    for e in list(range(4, 13)) + [23, 24] + list(range(26, 51)):
        put(5, e, generic(extra={7: mapx}) if e == 33 else generic(size=(32, 32)) if e == 10 else generic(extra=over) if e == 9 else generic())
    for i, note in enumerate([60, 67, 64, 65, 62, 72, 48, 76, 55]):
        put(6, i, midi(note))
    for i in range(11):
        put(7, i, car(i))
    for p in sorted(written):
        print('/%d: %d bytes' % (p, written[p]))
    print('total: %d bytes' % sum(written.values()))


if __name__ == '__main__':
    main()
