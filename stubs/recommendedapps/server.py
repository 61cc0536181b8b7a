#!/usr/bin/env python3
"""Stand-in for the author's recommended-apps server, which can't be had here.

GET /<descriptor> answers the list of recommended apps of that descriptor, from the file of that
name in lists/ beside this script; Python's http.server does the serving, on 127.0.0.1 only.
Usage: python3 stubs/recommendedapps/server.py [port]   (port 8765, as the app's manifest names)
"""
import functools
import http.server
import os
import sys

port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
lists = os.path.join(os.path.dirname(os.path.abspath(__file__)), "lists")
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=lists)
http.server.ThreadingHTTPServer(("127.0.0.1", port), handler).serve_forever()
