#!/usr/bin/env bash
# The start: the backend stand-in (stubs/backend) on this terminal, and beside it the app under
# Robolectric (start/StartApp, Maven profile "start") pointed at it. Type a JSON line to push it
# to the device's WebSocket, or "poll <json>" to queue it for the command poll.
#   ./start.sh [data-folder] [pairing-code] [seconds]
# Each run is a fresh install: without a code it stays on the pairing screen. The app's log goes
# to this terminal and to target/start/logcat.txt, which the logcat stand-in (stubs/device, put on
# the PATH) gives the app; the window at the end goes to target/start/screen.png.
# LOCATION=lat,lon (e.g. LOCATION=52.37,4.89) is the device's location fix; without it none comes.
set -euo pipefail
cd "$(dirname "$0")"
DATA=${1:-stubs/backend/example}
CODE=${2:-}
RUN_SECONDS=${3:-60}
PORT=${PORT:-18931}
mkdir -p target/start
export LOGCAT_FILE="$PWD/target/start/logcat.txt" PATH="$PWD/stubs/device:$PATH"
: > "$LOGCAT_FILE"
mvn -B -ntp -q -f stubs/backend compile
( mvn -B -ntp -o test -pl app -am -Pstart -Dlumina.baseUrl="http://127.0.0.1:$PORT" \
    -Dstart.code="$CODE" -Dstart.seconds="$RUN_SECONDS" -Dstart.png="$PWD/target/start/screen.png" \
    -Dstart.logcat="$LOGCAT_FILE" \
    -Dsurefire.failIfNoSpecifiedTests=false > >(grep -v '^\[INFO\] \(Download\|---\|$\)') 2>&1 || true
  kill $$ 2>/dev/null ) &
exec mvn -B -ntp -q -f stubs/backend exec:java -Dexec.args="$DATA $PORT"
