# Writes the app's placeholder PNGs (one solid shape each) and the camera_focus tone. No downloads.
import math, struct, sys, wave, zlib, os

res = sys.argv[1]

def png(path, w, h, pixel):
    rows = b''.join(b'\x00' + b''.join(bytes(pixel(x, y)) for x in range(w)) for y in range(h))
    def chunk(t, d):
        c = struct.pack('>I', len(d)) + t + d
        return c + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b'')
    with open(path, 'wb') as f:
        f.write(data)

def rgb(hexs):
    return tuple(int(hexs[i:i + 2], 16) for i in (0, 2, 4))

def cover(inside, x, y, n=4):
    # fraction of the pixel inside the shape (n*n subsamples) for smooth edges
    return sum(inside(x + (i + .5) / n, y + (j + .5) / n) for i in range(n) for j in range(n)) / (n * n)

def shape(kind, size, fill, border=None, bw=2):
    r = size / 2 - 2
    c = size / 2
    rad = size * 0.22
    def inside(px, py, inset=0):
        if kind == 'circle':
            return math.hypot(px - c, py - c) <= r - inset
        if kind == 'square':
            lo, hi = 2 + inset, size - 2 - inset
            qx = min(max(px, lo + rad), hi - rad)
            qy = min(max(py, lo + rad), hi - rad)
            return lo <= px <= hi and lo <= py <= hi and math.hypot(px - qx, py - qy) <= rad
        if kind == 'triangle':  # pointing right
            x0, x1 = size * .3, size * .7
            half = (x1 - px) / (x1 - x0) * size * .25
            return x0 <= px <= x1 and abs(py - c) <= half
    def pixel(x, y):
        a = cover(inside, x, y)
        if a == 0:
            return (0, 0, 0, 0)
        col = fill
        if border and cover(lambda px, py: inside(px, py, bw), x, y) < 1:
            col = border
        return (*rgb(col), int(round(a * 255)))
    return size, size, pixel

GREEN, RED, ORANGE, GREY, LIGHT = '1EA362', 'E53935', 'FB8C00', '9E9E9E', 'E0E0E0'
items = {
    'camera_mic_on': ('circle', 48, GREEN),
    'camera_mic_off': ('circle', 48, GREY),
    'ic_record_on': ('circle', 48, RED),
    'ic_record_off': ('circle', 48, GREY),
    'ic_full_screen_record_on': ('circle', 48, RED),
    'ic_full_screen_record_off': ('circle', 48, LIGHT),
    'ic_snap_on': ('square', 48, ORANGE),
    'ic_snap_off': ('square', 48, GREY),
    'ic_full_screen_snap_on': ('square', 48, ORANGE),
    'ic_full_screen_snap_off': ('square', 48, LIGHT),
    'icon_item_select': ('circle', 48, GREEN),
    'icon_item_not_select': ('circle', 48, 'BDBDBD'),
    'icon_item_not_select_white': ('circle', 48, 'FFFFFF', 'BDBDBD'),
    'pre_view_no_photo': ('square', 96, 'BDBDBD'),
    'preview_play_nomal': ('circle', 48, GREEN),
    'preview_stop_nomal': ('square', 48, RED),
    'ic_more': ('triangle', 24, GREY),
    'ic_file_list': ('square', 48, '1E88E5'),
}
os.makedirs(os.path.join(res, 'drawable'), exist_ok=True)
for name, spec in items.items():
    png(os.path.join(res, 'drawable', name + '.png'), *shape(*spec))

# 0.15 s, 1 kHz, 16-bit mono, 22.05 kHz, short fade in/out
os.makedirs(os.path.join(res, 'raw'), exist_ok=True)
rate, n = 22050, int(22050 * 0.15)
with wave.open(os.path.join(res, 'raw', 'camera_focus.wav'), 'wb') as w:
    w.setnchannels(1); w.setsampwidth(2); w.setframerate(rate)
    fade = int(rate * 0.01)
    w.writeframes(b''.join(struct.pack('<h', int(12000 * min(1, i / fade, (n - i) / fade)
                                                 * math.sin(2 * math.pi * 1000 * i / rate))) for i in range(n)))
