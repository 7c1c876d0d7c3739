#!/usr/bin/env bash
# Starts the program with the stand-ins of the hosts this machine lacks (see README).
# DEBUG=1 turns on debug mode. Needs a display (under Xvfb: xvfb-run -a bash run.sh).
set -euo pipefail
cd "$(dirname "$0")"
JAR=target/label-cut-3.2.3.jar
[ -f "$JAR" ] || mvn -B -q -DskipTests package

# ZPL rendering server stand-in, and the download and free-limits server stand-in.
java -cp "$JAR" stubs/zpl/ZplServer.java 8764 &
python3 -m http.server 8765 --bind 127.0.0.1 --directory stubs/download >/dev/null 2>&1 &
trap 'kill $(jobs -p) 2>/dev/null || true' EXIT

# Browser stand-in, package installer stand-in, and mupdf as the PDF viewer.
export BROWSER="$PWD/stubs/browser/browser.sh"
APPS="$HOME/.local/share/applications"
mkdir -p "$APPS"
sed "s|@DIR@|$PWD/stubs/installer|" stubs/installer/installer.desktop > "$APPS/zaldetra-installer.desktop"
xdg-mime default zaldetra-installer.desktop application/vnd.debian.binary-package
xdg-mime default mupdf.desktop application/pdf
update-desktop-database "$APPS" 2>/dev/null || true

java ${DEBUG:+-Dzaldetra.debug=true} \
  -Dzaldetra.free.url=http://127.0.0.1:8765/free.json \
  -Dzaldetra.update.url=http://127.0.0.1:8765/manifest.json \
  -Dzaldetra.zpl.url=http://127.0.0.1:8764 \
  -jar "$JAR"
