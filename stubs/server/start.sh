#!/bin/bash
# Starts the stub server (stand-in for the magazine server, the NetEase microblog server and the Baidu page)
# in the background: stubs/server/start.sh [DATAFILE]   (default stubs/server/data.txt)
# Makes its keystore target/stub/stub-key.jks and the app's trust store target/stub-trust.jks when missing,
# starts it only when nothing listens on 127.0.0.1:80, waits until it answers, writes target/stub/server.pid.
set -e
DATA=$(realpath "${1:-$(dirname "$0")/data.txt}")
cd "$(dirname "$0")/../.."
mkdir -p target/stub
KEY=target/stub/stub-key.jks
TRUST=target/stub-trust.jks
if [ ! -f $KEY ]; then
	keytool -genkeypair -alias stub -keyalg RSA -dname CN=api.t.163.com \
		-ext SAN=dns:api.t.163.com,dns:www.magazine.example -validity 3650 \
		-storepass changeit -keypass changeit -keystore $KEY
	rm -f $TRUST
fi
if [ ! -f $TRUST ]; then
	keytool -exportcert -alias stub -storepass changeit -keystore $KEY -file target/stub/stub.cer
	keytool -importcert -noprompt -alias stub -storepass changeit -keystore $TRUST -file target/stub/stub.cer
fi
if (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; then
	echo "something already listens on 127.0.0.1:80; not starting the stub server"
	exit 0
fi
nohup java stubs/server/StubServer.java "$DATA" $KEY > target/stub/server.log 2>&1 &
echo $! > target/stub/server.pid
for i in $(seq 1 60); do
	if grep -q "stub server ready" target/stub/server.log; then
		echo "stub server ready (pid $(cat target/stub/server.pid), log target/stub/server.log)"
		exit 0
	fi
	if ! kill -0 "$(cat target/stub/server.pid)" 2>/dev/null; then
		cat target/stub/server.log
		rm -f target/stub/server.pid
		exit 1
	fi
	sleep 0.5
done
echo "stub server did not answer in 30 s; see target/stub/server.log"
exit 1
