#!/bin/bash
# Stops the stub server started by stubs/server/start.sh (the pid in target/stub/server.pid).
cd "$(dirname "$0")/../.."
PIDFILE=target/stub/server.pid
if [ -f $PIDFILE ]; then
	PID=$(cat $PIDFILE)
	kill "$PID" 2>/dev/null && while kill -0 "$PID" 2>/dev/null; do sleep 0.2; done
	rm -f $PIDFILE
fi
exit 0
