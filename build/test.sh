#!/usr/bin/env bash
# Runs the named test classes (e.g. bash build/test.sh LoginTest,VinTest); serialised by the team's build lock.
cd "$(dirname "$0")/.." || exit 2
exec 9>/tmp/eld-build.lock
flock 9
mvn -o -B test -Dtest="$1" -Dsurefire.failIfNoSpecifiedTests=false > /tmp/eld-test-$$.log 2>&1
rc=$?
grep -E "^(e: |\[ERROR\] (file:|/))" /tmp/eld-test-$$.log | sed -e 's#^\[ERROR\] ##' -e 's#file://##' -e 's#/work/main/##' | sort -u | head -60
grep -E "Tests run:|FAIL|BUILD" /tmp/eld-test-$$.log | head -30
echo "test rc=$rc (full log: /tmp/eld-test-$$.log; surefire reports in target/surefire-reports)"
exit $rc
