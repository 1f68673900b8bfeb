#!/usr/bin/env bash
# The start command: builds, then runs the app under Robolectric with the stand-in servers
# (stubs/), reading commands on standard input (type "help" for the list).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -o test-compile -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test dependency:build-classpath </dev/null >&2 \
  || mvn -B -q test-compile -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test dependency:build-classpath </dev/null >&2
REPO=${M2_REPO:-$HOME/.m2/repository}
exec java -Drobolectric.usePreinstrumentedJars=false -XX:+UnlockDiagnosticVMOptions -XX:-BytecodeVerificationRemote \
  -Drobolectric.offline=true -Drobolectric.dependency.dir="$REPO/org/robolectric/android-all/15-robolectric-14663667-2" \
  -cp "target/test-classes:target/classes:$(cat target/cp.txt)" org.junit.runner.JUnitCore standin.host.Console
