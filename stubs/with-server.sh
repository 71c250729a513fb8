#!/usr/bin/env bash
# Starts the stand-in air-quality server (stubs/Server.java, port 443, needs root), runs the given
# command, then stops the server. Exits with the command's status.
cd "$(dirname "$0")/.." || exit 1
java stubs/Server.java &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 100); do
    if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then break; fi
    kill -0 $server 2>/dev/null || { echo "stub server did not start" >&2; exit 1; }
    sleep 0.2
done
"$@"
