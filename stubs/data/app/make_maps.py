#!/usr/bin/env python3
"""Writes the stub server's store map archives (maps/<Store_Name>.zip) and category icons
(icons/c<id>.png) from stores.json and categories.json. Run from this folder: python3 make_maps.py

An archive holds, every entry STORED (GraphParserZip reads entries as FileInputStreams):
  <Store_Name>.txt        the corridor graph, one polyline a line, "M x y L x y L x y ...", in graph
                          units (map units / 10; the map is width_svg x height_svg map units)
  <Store_Name>Config.txt  "... - <svgW>x<svgH>", "... - <pngW>x<pngH>", a header line, then one
                          line a graph vertex: 'V<col>_<row> - cx="<x>" cy="<y>" <aisle>'
  tiles/{1000,500,250,125}/<col>_<row>.png
                          the width_png x height_png image at scale 1, 1/2, 1/4, 1/8 cut in
                          256 px tiles; plain placeholders, one solid colour a tile
  samples/<Store_Name>.png
                          the downsampled preview, 1/8 of the image
The graph is a grid of corridors: aisles (columns) crossed by corridors (rows), GRID below.
Every store's start position must be one of its vertices; beacons go on vertices too.
"""
import json, math, os, struct, zipfile, zlib

TILE = 256
# store name -> (x of each aisle, y of each cross corridor), graph units
GRID = {
    "Iasi Era": ([6, 18, 30, 42, 54], [4, 16, 28, 40, 52, 64, 76]),
    "Cluj": ([6, 18, 30, 42], [2, 14, 26, 38, 50, 62]),
}


def png(w, h, rgb):
    row = b"\0" + bytes(rgb) * w
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h, 9)) + chunk(b"IEND", b""))


def colour(hex_rgb):
    return [int(hex_rgb[i:i + 2], 16) for i in (1, 3, 5)]


def put(z, name, data):
    info = zipfile.ZipInfo(name, (1980, 1, 1, 0, 0, 0))
    info.compress_type = zipfile.ZIP_STORED
    z.writestr(info, data)


def archive(store):
    name = store["name"].replace(" ", "_")
    xs, ys = GRID[store["name"]]
    assert store["start_position_x"] in xs and store["start_position_y"] in ys, name
    lines = ["M " + " L ".join("%d %d" % (x, y) for x in xs) for y in ys]
    lines += ["M " + " L ".join("%d %d" % (x, y) for y in ys) for x in xs]
    config = ["%s svg - %dx%d" % (name, store["width_svg"], store["height_svg"]),
              "%s png - %dx%d" % (name, store["width_png"], store["height_png"]),
              "name - cx cy aisle"]
    config += ['V%d_%d - cx="%d" cy="%d" %d' % (i + 1, j + 1, x, y, i + 1)
               for i, x in enumerate(xs) for j, y in enumerate(ys)]
    os.makedirs("maps", exist_ok=True)
    with zipfile.ZipFile("maps/%s.zip" % name, "w") as z:
        put(z, name + ".txt", "\n".join(lines) + "\n")
        put(z, name + "Config.txt", "\n".join(config) + "\n")
        for level, scale in (("1000", 1), ("500", 2), ("250", 4), ("125", 8)):
            w, h = math.ceil(store["width_png"] / scale), math.ceil(store["height_png"] / scale)
            for col in range(math.ceil(w / TILE)):
                for row in range(math.ceil(h / TILE)):
                    shade = 235 if (col + row) % 2 else 215
                    put(z, "tiles/%s/%d_%d.png" % (level, col, row),
                        png(min(TILE, w - col * TILE), min(TILE, h - row * TILE), [shade, shade, 200]))
        put(z, "samples/%s.png" % name,
            png(math.ceil(store["width_png"] / 8), math.ceil(store["height_png"] / 8), [225, 225, 200]))


if __name__ == "__main__":
    os.chdir(os.path.dirname(os.path.abspath(__file__)))
    for store in json.load(open("stores.json")):
        archive(store)
    os.makedirs("icons", exist_ok=True)
    for category in json.load(open("categories.json")):
        with open("icons/c%d.png" % category["id"], "wb") as f:
            f.write(png(48, 48, colour(category["color"])))
