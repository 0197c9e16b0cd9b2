#!/usr/bin/env bash
# Starts the program the way a user runs it:
#   ./run.sh            builds when needed, starts the IMPS server stand-in (stubs/) on 127.0.0.1:8090
#                       and opens the MicroEmulator phone window with the MIDlet Client
#   ./run.sh client DIR opens one more phone window against the running stand-in, with its own
#                       record stores under DIR (a second user)
# WV_PORT sets another port for the stand-in; the login form's Server field then needs that port.
set -euo pipefail
cd "$(dirname "$0")"

if [ ! -f target/classpath.txt ] || [ -n "$(find src stubs pom.xml -newer target/classpath.txt -print -quit)" ]; then
  mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
fi
CP="target/classes:$(cat target/classpath.txt)"

if [ "${1:-}" = client ]; then
  home="${2:?usage: ./run.sh client DIR}"
  mkdir -p "$home"
  exec java -Duser.home="$home" -cp "$CP" org.microemu.app.Main --rms file --quit --propertiesjad src/main/jad/Client.jad Client
fi

java -cp "target/test-classes:$CP" ImpsServerStub --port "${WV_PORT:-8090}" --tcp-port 0 --accounts stubs/accounts.txt &
server=$!
trap 'kill $server 2>/dev/null' EXIT
java -cp "$CP" org.microemu.app.Main --rms file --quit --propertiesjad src/main/jad/Client.jad Client
