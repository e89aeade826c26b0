#!/usr/bin/env bash
# Installs what the build needs (Debian packages; the npm packages come through the build) and
# builds and runs every test. Extra arguments go to Maven, e.g. -Dtest=Launch for the start.
set -euo pipefail
cd "$(dirname "$0")/.."
packages="aapt android-framework-res fonts-freefarsi fonts-hosny-amiri zip"
if ! dpkg -s $packages >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $packages >/dev/null
fi
mvn -B -ntp test "$@"
