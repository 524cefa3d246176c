#!/usr/bin/env python3
"""Writes src/main/assets/tz_world_per25.bmp, the time zone map that casiomap's MapModelLoader reads.

An 8-bit indexed BMP, one pixel per degree of longitude (360 wide), Mercator rows from 75N (the
top row, as MapModelLoader assumes) down to 60S. Each pixel value is the zone of a place, coded
as MapModelLoader.getMark reads it: 0 is sea, a whole-hour offset h is 4*h below zero and
4*(h+1) from zero up, and a few fractional offsets have their own values (+5:30 is 26).

Land is a coarse hand-made set of boxes (latitude and longitude ranges), each filled with the
nominal zone of its longitude (15 degrees per hour) unless the box names its own value. It is
not drawn from any outside map data. Run from the project root: python3 tools/gen_tz_world_per25.py
"""
import math
import os
import struct

WIDTH = 360
NORTH = 75.0
SOUTH = -60.0

# (south, north, west, east, pixel value or None for the zone of the longitude)
LAND = [
    (15, 70, -165, -55, None),   # North America
    (60, 75, -55, -20, None),    # Greenland
    (-55, 12, -80, -35, None),   # South America
    (36, 70, -10, 40, None),     # Europe
    (-35, 35, -17, 50, None),    # Africa
    (10, 75, 40, 180, None),     # Asia
    (8, 30, 68, 89, 26),         # India, +5:30
    (-40, -11, 113, 153, None),  # Australia
    (-47, -34, 166, 179, None),  # New Zealand
]


def zone_value(lon):
    hours = max(-12, min(12, int(round(lon / 15.0))))
    return 4 * hours if hours < 0 else 4 * (hours + 1)


def merc_y(lat, coeff):
    return coeff * math.log(math.tan(math.pi / 4 + math.radians(lat) / 2))


def main():
    coeff = WIDTH / (2 * math.pi)
    top = merc_y(NORTH, coeff)
    height = int(round(top - merc_y(SOUTH, coeff)))
    rows = []
    for row in range(height):
        # latitude at the middle of the row
        lat = math.degrees(2 * math.atan(math.exp((top - row - 0.5) / coeff)) - math.pi / 2)
        line = bytearray(WIDTH)
        for col in range(WIDTH):
            lon = (col + 0.5) * 360.0 / WIDTH - 180.0
            for south, north, west, east, value in LAND:
                if south <= lat <= north and west <= lon <= east:
                    line[col] = (zone_value(lon) if value is None else value) & 0xFF
        rows.append(bytes(line))

    pad = (4 - WIDTH % 4) % 4
    # palette: index 0 (sea) dark blue, others grey by index
    palette = b''.join(struct.pack('<BBBB', 0x60, 0x20, 0x00, 0) if i == 0 else struct.pack('<BBBB', i, i, i, 0)
                       for i in range(256))
    pixels = b''.join(r + b'\0' * pad for r in reversed(rows))  # BMP rows go bottom-up
    offset = 14 + 40 + len(palette)
    header = struct.pack('<2sIHHI', b'BM', offset + len(pixels), 0, 0, offset)
    info = struct.pack('<IiiHHIIiiII', 40, WIDTH, height, 1, 8, 0, len(pixels), 2835, 2835, 256, 0)
    out = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets',
                       'tz_world_per25.bmp')
    with open(out, 'wb') as f:
        f.write(header + info + palette + pixels)
    print('%s: %d x %d' % (os.path.normpath(out), WIDTH, height))


if __name__ == '__main__':
    main()
