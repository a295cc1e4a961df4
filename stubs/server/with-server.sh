#!/bin/bash
# Runs a command with the stub server up: stubs/server/with-server.sh CMD...   (STUB_DATA=FILE picks another data file)
# Starts the server when it is not running and stops only what it started.
"$(dirname "$0")/start.sh" ${STUB_DATA:+"$STUB_DATA"} || exit 1
"$@"
rc=$?
"$(dirname "$0")/stop.sh"
exit $rc
