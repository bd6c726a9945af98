#!/usr/bin/env python3
"""Stand-in for the internet radio station the app's live track plays: a small Shoutcast-like
HTTP server on localhost.

    python3 stubs/stream_server.py [--port 8765] [--max-listeners 32]

/stream     the source MP3's audio frames, looped forever at its bitrate (ICY-like headers);
            every connected client counts as a listener while it stays connected
/7.html     the Shoutcast v1 status page, computed from the live state:
            <html><body>current,status,peak,max,unique,bitrate,songtitle</body></html>
/files/<n>  the file <n> from stubs/files/ (the remote MP3 and the .m3u playlist)
anything else: 404
"""
import argparse
import os
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
FILES = os.path.join(HERE, "files")
TYPES = {".mp3": "audio/mpeg", ".m3u": "audio/x-mpegurl"}
# Layer III bitrates in kbps by header index, for MPEG-1 and for MPEG-2/2.5.
BITRATES = {3: [0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320],
            2: [0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160]}


def syncsafe(b):
    return (b[0] << 21) | (b[1] << 14) | (b[2] << 7) | b[3]


def read_source(path):
    """Returns (audio frames without ID3 tags, bitrate in kbps, ID3v2 title)."""
    with open(path, "rb") as f:
        data = f.read()
    title, start = "", 0
    if data[:3] == b"ID3":
        start = 10 + syncsafe(data[6:10])
        pos = 10
        while pos + 10 <= start and data[pos] != 0:
            frame_id, size = data[pos:pos + 4], int.from_bytes(data[pos + 4:pos + 8], "big")
            if data[3] == 4:
                size = syncsafe(data[pos + 4:pos + 8])
            if frame_id == b"TIT2":
                body = data[pos + 11:pos + 10 + size]
                codec = ["latin-1", "utf-16", "utf-16-be", "utf-8"][data[pos + 10]]
                title = body.decode(codec).rstrip("\0")
            pos += 10 + size
    end = len(data) - 128 if data[-128:-125] == b"TAG" else len(data)
    audio = data[start:end]
    sync = audio.index(b"\xff")
    while audio[sync + 1] & 0xE0 != 0xE0:
        sync = audio.index(b"\xff", sync + 1)
    version = (audio[sync + 1] >> 3) & 3
    bitrate = BITRATES[3 if version == 3 else 2][audio[sync + 2] >> 4]
    return audio[sync:], bitrate, title


class Station:
    """The live state /7.html reports."""

    def __init__(self, source, max_listeners, name):
        self.audio, self.bitrate, self.title = read_source(source)
        self.max_listeners = max_listeners
        self.name = name
        self.lock = threading.Lock()
        self.listeners = []  # client address of each connected listener
        self.peak = 0

    def join(self, address):
        with self.lock:
            if len(self.listeners) >= self.max_listeners:
                return False
            self.listeners.append(address)
            self.peak = max(self.peak, len(self.listeners))
            return True

    def leave(self, address):
        with self.lock:
            self.listeners.remove(address)

    def status_line(self):
        with self.lock:
            current, unique = len(self.listeners), len(set(self.listeners))
            return "%d,1,%d,%d,%d,%d,%s" % (current, self.peak, self.max_listeners, unique,
                                            self.bitrate, self.title)


class Handler(BaseHTTPRequestHandler):
    station = None

    def do_GET(self):
        if self.path == "/stream":
            self.stream()
        elif self.path == "/7.html":
            page = "<html><body>%s</body></html>" % self.station.status_line()
            self.reply(200, "text/html; charset=utf-8", page.encode("utf-8"))
        else:
            self.send_file()

    def send_file(self):
        name = self.path[len("/files/"):] if self.path.startswith("/files/") else ""
        path = os.path.join(FILES, name)
        if not name or "/" in name or name.startswith(".") or not os.path.isfile(path):
            self.reply(404, "text/plain", b"Not found")
            return
        with open(path, "rb") as f:
            body = f.read()
        self.reply(200, TYPES.get(os.path.splitext(name)[1], "application/octet-stream"), body)

    def reply(self, code, content_type, body):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def stream(self):
        station, address = self.station, self.client_address[0]
        if not station.join(address):
            self.reply(503, "text/plain", b"Server full")
            return
        try:
            self.send_response(200)
            self.send_header("Content-Type", "audio/mpeg")
            self.send_header("icy-name", station.name)
            self.send_header("icy-br", str(station.bitrate))
            self.send_header("Cache-Control", "no-cache")
            self.end_headers()
            # Quarter-second chunks at the stream's bitrate, after a two-second head start.
            chunk = station.bitrate * 1000 // 8 // 4
            size, looped = len(station.audio), station.audio + station.audio[:chunk]
            pos, sent, started = 0, 0, time.monotonic()
            while True:
                self.wfile.write(looped[pos:pos + chunk])
                self.wfile.flush()
                pos, sent = (pos + chunk) % size, sent + 1
                ahead = started + sent * 0.25 - 2 - time.monotonic()
                if ahead > 0:
                    time.sleep(ahead)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            station.leave(address)

    def log_message(self, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description="Shoutcast-like stream server on localhost")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--max-listeners", type=int, default=32)
    parser.add_argument("--name", default="Localhost Live")
    parser.add_argument("--source", default=os.path.join(HERE, "stream_source.mp3"),
                        help="MP3 file looped on /stream; its ID3 title is the song title")
    args = parser.parse_args()
    Handler.station = Station(args.source, args.max_listeners, args.name)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("Stream server on http://localhost:%d/ (stream, 7.html, files/)" % args.port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
