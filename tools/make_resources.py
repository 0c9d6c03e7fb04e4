#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources in the formats its loaders read.

Art is a plain one-colour placeholder; the text is plain Russian. Run from anywhere:
    python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def i32(v):
    return struct.pack('<i', v)


def i16(v):
    return struct.pack('<h', v)


def be16(v):
    return struct.pack('>h', v)


def s(text):
    raw = text.encode('cp1251')
    return i32(len(raw)) + raw


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def png(name, w, h, rgb):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    row = b'\0' + bytes(rgb) * w
    write(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


# ---------------------------------------------------------------- strings (ru.str)
STRINGS = {
    1: 'Заново', 2: 'Новая игра', 3: 'Помощь', 4: 'Рекорды', 5: 'Настройки', 6: 'О программе',
    7: 'Пауза', 8: 'Выход', 11: 'Да', 12: 'Нет', 21: 'Загрузка...', 22: 'Включить звук?',
    23: 'Выйти из игры?', 24: 'Продолжить', 25: 'Цель', 26: 'В меню', 27: 'Звук', 29: 'Сообщение',
    31: 'Вибрация', 32: 'Подсветка', 39: 'вкл', 40: 'выкл', 41: 'Нажмите любую клавишу',
    51: 'Бросайте кубик клавишей 5 и ведите фишку по дорожке до финиша раньше соперника. '
        'Клетки дают лишний бросок, разворот, очки, пропуск хода и мини-игры. '
        'Левая клавиша открывает меню.',
    52: 'Соперник пришел первым. Сыграть этап заново?',
    53: 'Ваш ход', 54: 'Ход соперника', 55: 'Лишний бросок!', 56: 'Разворот и бросок!',
    58: 'Тир: клавиша 5 стреляет. Попадите пять раз за 30 секунд.',
    59: 'Бег: клавиша 5 прыгает. Продержитесь 60 секунд, у вас три жизни.',
    60: 'Погоня: клавиша 5 прыгает. Догоните приз, пока идет время.',
    61: 'Победа! Плюс 100 очков.', 62: 'Поражение.', 63: 'Пропуск хода.',
    94: 'Ход вне очереди', 95: 'Поменяться местами', 96: 'Цена: ', 97: ' очков', 98: 'Купить?',
    99: 'Предложение',
    720: 'Все этапы пройдены. Поздравляем!',
    721: 'Игра для телефона. Все права защищены.',
    723: 'Сохраненная игра будет потеряна. Начать заново?',
}
SPEAKERS = ['Рассказчик', 'Капитан', 'Старшина', 'Друг', 'Сосед', 'Директор', 'Повар', 'Врач',
            'Тренер', 'Сторож', 'Учитель', 'Командир', 'Связист', 'Водитель', 'Механик',
            'Почтальон', 'Библиотекарь', 'Дежурный', 'Садовник', 'Художник', 'Музыкант',
            'Фотограф', 'Пилот', 'Матрос', 'Лесник', 'Кузнец', 'Пекарь', 'Портной', 'Часовщик',
            'Гость']
for k, name in enumerate(SPEAKERS):
    STRINGS[64 + k] = name
for stage in range(1, 16):
    STRINGS[704 + stage] = 'Этап %d: доведите фишку до финиша раньше соперника.' % stage


def message(m, text):
    STRINGS[100 + m] = text
    return m


def write_strings():
    count = 724
    out = bytearray(struct.pack('>H', count))
    for k in range(count):
        out += STRINGS.get(k, '').encode('utf-8') + b'\0'
    write('ru.str', bytes(out))


# ---------------------------------------------------------------- tile sheets (gfx.obj)
def font_regions():
    regions = {}
    for k in list(range(0, 110)):
        regions[k] = (0, 0, 6, 10)
    for k in list(range(110, 200)) + list(range(212, 240)):
        regions[k] = (0, 0, 7, 12)
    for k in list(range(200, 210)) + [10, 240]:
        regions[k] = (0, 0, 7, 12)
    return regions


INTERFACE = {0: (0, 0, 16, 4), 1: (0, 0, 16, 4), 2: (0, 0, 8, 6), 3: (0, 0, 8, 6), 4: (0, 0, 16, 6),
             6: (0, 0, 8, 4), 7: (0, 0, 8, 4), 15: (0, 0, 30, 30), 16: (0, 0, 6, 6), 17: (0, 0, 10, 10),
             18: (0, 0, 10, 10), 19: (0, 0, 10, 10), 20: (0, 0, 8, 8), 21: (0, 0, 8, 8), 22: (0, 0, 16, 8),
             23: (0, 0, 16, 8), 24: (0, 0, 20, 20), 58: (0, 0, 20, 20), 59: (0, 0, 20, 20),
             60: (0, 0, 12, 20), 61: (0, 0, 20, 20), 62: (0, 0, 30, 8), 63: (0, 0, 16, 16)}
for icon in range(36, 43):
    INTERFACE[icon] = (0, 0, 20, 20)
TILES = {0: (0, 0, 32, 16), 1: (0, 0, 16, 16)}
RUNNER = {0: (0, 0, 12, 20), 1: (0, 0, 12, 12)}
MOVIE = {0: (0, 0, 40, 40)}
SHOOTING = {0: (0, 0, 30, 30), 1: (0, 0, 12, 12), 2: (0, 0, 20, 10), 3: (0, 0, 6, 6)}


def write_tile_sets():
    sheets = [('interface.png', INTERFACE), ('shrift.png', font_regions()), ('tiles.png', TILES),
              ('mg1_anim.png', RUNNER), ('mg3_anim.png', SHOOTING), ('movie.png', MOVIE)]
    out = s('gfx') + i32(len(sheets))
    for image, regions in sheets:
        out += s(image) + i32(len(regions))
        for index in sorted(regions):
            out += i32(index) + b''.join(i32(v) for v in regions[index])
    write('gfx.obj', out)
    png('interface.png', 32, 32, (250, 200, 40))
    png('shrift.png', 8, 12, (32, 32, 32))
    png('tiles.png', 32, 16, (200, 180, 130))
    png('mg1_anim.png', 12, 20, (40, 90, 200))
    png('mg3_anim.png', 30, 30, (160, 30, 160))
    png('mg3_back.png', 176, 190, (90, 140, 90))
    png('movie.png', 40, 40, (230, 230, 240))
    png('movie_back.png', 176, 210, (30, 40, 90))


# ---------------------------------------------------------------- animations (.anm3)
def sprite(name, frames, tile, dx, dy, cues=None, camera=-1):
    """One image command placed at (dx, dy); cues add a text command of (frame, text) pairs."""
    data = bytearray([1, tile >> 8, tile & 255, 0, 0])
    xkeys = len(data)
    data += bytes([1, 0, dx & 255])
    ykeys = len(data)
    data += bytes([1, 0, dy & 255])
    commands, positions = [0], [xkeys, ykeys]
    if cues:
        commands.append(len(data))
        data += bytes([4, 0, 0, 0, 0])
        positions += [len(data), len(data)]
        data.append(len(cues))
        for time, text in cues:
            data += bytes([time, len(text)]) + text.encode('ascii')
    row = ((frames + 1) >> 3) + 1
    visibility = b'\xff' * (row * len(commands))
    return (s(name) + i16(frames) + bytes([camera & 255, 0]) + i32(len(data)) + bytes(data)
            + i32(len(commands)) + b''.join(i16(c) for c in commands)
            + i32(len(visibility)) + visibility
            + i32(len(positions)) + b''.join(i16(p) for p in positions))


def group(table, image, sprites):
    return i32(0) + s(table) + s(image) + bytes([len(sprites)]) + b''.join(sprites)


def write_interface_animations():
    sprites = []
    for name in ['1_3', '1_2', '1_1', '1_4', '3_3', '3_2', '3_1', '3_4']:
        sprites.append(sprite(name, 10, 60, -6, -18))
    for name in ['2_3', '2_2', '2_1', '2_4', '4_3', '4_2', '4_1', '4_4']:
        sprites.append(sprite(name, 10, 60, -4, -18))
    sprites.append(sprite('kub', 20, 61, -10, -25))
    for n in range(1, 7):
        sprites.append(sprite('kub_%d' % n, 1, 61, -10, -25))
    for name in ['smile1', 'smile2', 'smile3']:
        sprites.append(sprite(name, 20, 63, -8, -30))
    for name in ['zhmi5', 'zhmi5_2']:
        sprites.append(sprite(name, 10, 62, -15, -9))
    write('interface.anm3', group('gfx.obj', 'interface.png', sprites))


# ---------------------------------------------------------------- board stages
TILE = 16
MAPS = {}        # kad.pass entries: name -> (w, h, bpp, ds, codes by (col, row))
TABLES = {}      # kad.geo tables: name -> [(frame name, x, y)]


def snake(length, rows):
    """Cells of a path: rows of `length` cells two apart, joined by one cell at alternate ends."""
    cells = []
    for r in range(rows):
        y = 1 + 2 * r
        xs = range(1, length + 1) if r % 2 == 0 else range(length, 0, -1)
        cells += [(x, y) for x in xs]
        if r < rows - 1:
            cells.append((length if r % 2 == 0 else 1, y + 1))
    return cells


def movie(number, cues):
    """<number>.mov3: a 3 s sprite whose camera command puts the backdrop image at the screen's corner."""
    scene = sprite(str(number), 60, 0, 88, 105, [(frame, str(m)) for frame, m in cues], camera=0)
    write('%d.mov3' % number, group('gfx.obj', 'movie.png', [scene]) + i32(1) + s(str(number)) + s('movie_back.png') + bytes([0]))


def stage(name, codes, markers, movie=0, length=6, rows=3):
    """codes: cell code per path cell (start first, finish last); markers: (cell, kind, messages)."""
    cells = snake(length, rows)
    assert len(cells) == len(codes), (name, len(cells), len(codes))
    cols, height = length + 2, 2 * rows + 1
    # screen position of a cell: +x goes 32 right and 16 up, +y goes 32 right and 16 down
    sx0, sy0 = 100, 16 * (length - 1) + 120
    def screen(cell):
        dx, dy = cell[0] - cells[0][0], cell[1] - cells[0][1]
        return sx0 + 32 * (dx + dy), sy0 + 16 * (dy - dx)
    MAPS[name] = (cols, height, 4, TILE, dict(zip(cells, codes)))
    frames = [('1_1_%d' % movie, ) + screen(cells[0])]
    for cell, kind, messages in markers:
        frames.append(('_'.join(str(v) for v in [kind] + messages), ) + screen(cells[cell]))
    TABLES[name] = frames
    width = sx0 + 32 * (length + 2 * rows) + 100
    records = [screen(c) for c in cells]
    backdrop(name, width, max(y for _, y in records) + 120, [(x - 16, y - 8, 0) for x, y in records])


def backdrop(name, width, height, tiles):
    pixels, palette = bytearray(), bytearray()
    for x, y, region in tiles:
        palette += be16(len(pixels))
        pixels += bytes([1]) + be16(x) + be16(y) + be16(region)
    layer = bytes([1, 0, 0, 0]) + i16(0) + i16(0) + bytes([0])
    layer += i32(len(pixels)) + bytes(pixels) + i32(len(palette)) + bytes(palette) + i32(0)
    write(name + '.dmp2', bytes([2]) + i16(width) + i16(height) + bytes([1]) + s('gfx.obj') + s('tiles.png')
          + i32(0) + bytes([1]) + layer)


def pack(w, h, bpp, codes):
    bits = ''
    for y in range(h):
        for x in range(w):
            bits += format(codes.get((x, y), 0), '0%db' % bpp)
    bits += '0' * (-len(bits) % 8)
    return bytes(int(bits[k:k + 8], 2) for k in range(0, len(bits), 8))


STAGE_LABELS = ['vntr2', 'vntr1', 'str3', 'vntr3', 'vntr7', 'vntr4', 'str4', 'str5', 'vntr5',
                'str6', 'str7', 'str8', 'vntr6', 'vntr', 'str1']


def write_stages():
    for number, label in enumerate(STAGE_LABELS, 1):
        base = 20 * number
        stop = [message(base, 'Этап %d. Остановка: послушайте совет.' % number),
                message(base + 1, 'Держитесь дорожки и считайте клетки.')]
        player = message(base + 2, 'Финиш этапа %d. Вы пришли первым!' % number)
        partner = message(base + 3, 'Соперник добрался до финиша.')
        film = 0
        if number == 1:
            codes = [1, 2, 3, 2, 7, 2, 2, 8, 2, 4, 14, 2, 7, 2, 6, 2, 7, 2, 2, 13]
        elif number == 3:
            # the stage with a movie has no runner cell: step 90 plays the movie again after one
            codes = [1, 2, 2, 7, 2, 3, 2, 8, 2, 2, 2, 14, 2, 4, 2, 6, 2, 7, 2, 13]
            film = 12
            movie(film, [(10, message(400, 'Начинается новый этап.')), (30, message(401, 'Соперник уже готов.'))])
        else:
            codes = [1, 2, 2, 7, 2, 3, 2, 8, 2, 5, 2, 14, 2, 4, 2, 6, 2, 7, 2, 13]
        stage(label, codes, [(7, 12, stop), (19, 12, [player]), (19, 13, [partner])], film)
    write_data_tables()


def write_data_tables():
    out = i32(1) + i32(len(MAPS))
    for name, (w, h, bpp, ds, codes) in MAPS.items():
        data = pack(w, h, bpp, codes)
        out += s(name) + i32(w) + i32(h) + i32(bpp) + i32(ds) + i32(len(data)) + data
    write('kad.pass', out)
    out = i32(len(TABLES))
    for name, frames in TABLES.items():
        out += s(name) + i32(len(frames))
        for frame, x, y in frames:
            out += i32(1) + s(frame) + i32(x) + i32(y)
    write('kad.geo', out)


# ---------------------------------------------------------------- mini-games
def runner_track(name, obstacles, zones):
    """A track of 44 cells on row 10; the first and last 12 are clear, since the runner wraps."""
    cols, rows, track = 44, 13, 10
    MAPS[name] = (cols, rows, 4, TILE, {(x, track): code for x, code in obstacles.items()})
    TABLES[name] = [('1_1_0', 40, track * TILE + 10)] + [('2_%d' % n, x, track * TILE - 30) for n, x in enumerate(zones)]
    ground = [(x, (track + 1) * TILE, 0) for x in range(0, cols * TILE, 32)]
    backdrop(name, cols * TILE, rows * TILE + 2, ground + [(x * TILE, track * TILE, 1) for x in obstacles])


def write_mini_games():
    runner_track('mg_1', {15: 1, 16: 1, 22: 2, 30: 3}, [200, 400, 600])
    runner_track('mg_2', {14: 1, 20: 2, 26: 3, 31: 1}, [])
    write('mg1.anm3', group('gfx.obj', 'mg1_anim.png', [sprite(str(n), 10, 0, -6, -20) for n in range(1, 6)]))
    write('mg2.anm3', group('gfx.obj', 'mg1_anim.png', [sprite('1', 10, 1, -6, -12)]))
    shooting = [sprite('1', 10, 0, -15, -15), sprite('2', 10, 0, -15, -15), sprite('3', 6, 2, -10, -10),
                sprite('4', 10, 3, -3, -3), sprite('5', 10, 0, -15, -15), sprite('pricel', 10, 1, -6, -6)]
    write('mg3.anm3', group('gfx.obj', 'mg3_anim.png', shooting))


# ---------------------------------------------------------------- sound
def write_music():
    notes = b''
    for note in [60, 64, 67, 72]:
        notes += bytes([0, 0x90, note, 80, 0x60, 0x80, note, 0])
    track = notes + bytes([0, 0xff, 0x2f, 0])
    write('menu.mid', b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


def main():
    os.makedirs(OUT, exist_ok=True)
    png('logo_shamrock.png', 120, 60, (20, 120, 40))
    png('zastavka_1.png', 176, 150, (120, 60, 20))
    png('zastavka_2.png', 140, 30, (240, 220, 200))
    write_tile_sets()
    write_interface_animations()
    write_mini_games()
    write_stages()
    write_music()
    write_strings()


if __name__ == '__main__':
    main()
