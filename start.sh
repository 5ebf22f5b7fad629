#!/usr/bin/env bash
# The start: builds the app, starts the stand-in car service (stubs/server) on this machine and
# opens the app from its launcher activity under Robolectric. SERVICE_URL points the app at
# another car service instead; PORT picks the stand-in's port.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-8080}
mvn -B -q test-compile
if [ -z "${SERVICE_URL:-}" ]; then
	mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/cp.txt
	java -cp "target/test-classes:target/classes:$(cat target/cp.txt)" com.neusoft.server.CarServer "$PORT" &
	trap 'kill $!' EXIT
	SERVICE_URL=http://127.0.0.1:$PORT/service
	sleep 2
fi
mvn -B -q surefire:test -Dtest=AppStart -Dneusoft.url_service="$SERVICE_URL"
