#!/usr/bin/env bash
# Compile check for the team: serialised by a lock, prints the compiler's errors only (kapt skipped).
cd "$(dirname "$0")/.." || exit 2
exec 9>/tmp/eld-build.lock
flock 9
mvn -o -B compile -Dnokapt "$@" > /tmp/eld-check.log 2>&1
rc=$?
grep -E "^(e: |\[ERROR\] (file:|/))" /tmp/eld-check.log | sed -e 's#^\[ERROR\] ##' -e 's#file://##' -e 's#/work/main/##' | sort -u
grep -E "BUILD|Failed to execute" /tmp/eld-check.log | head -3
echo "check rc=$rc (full log: /tmp/eld-check.log, overwritten by the next check)"
exit $rc
