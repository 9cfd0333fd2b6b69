#!/usr/bin/env bash
# Stand-in for the Android SDK, which can't be had here: makes an SDK folder with the descriptors
# the Android Gradle plugin 3.0.1 reads for platform android-23 and build-tools 26.0.2, and an
# android.jar made of the running JDK's own java.* classes, enough for javac. It has no aidl,
# renderscript or resource tools and no framework resources.
# Usage: stubs/android-sdk.sh DIR
set -euo pipefail
sdk=$1
platform=$sdk/platforms/android-23
[ -f "$platform/android.jar" ] && exit 0
mkdir -p "$platform" "$sdk/build-tools/26.0.2"
printf 'Pkg.Revision=3\nAndroidVersion.ApiLevel=23\nPlatform.Version=6.0\nLayoutlib.Api=15\nLayoutlib.Revision=1\n' \
    > "$platform/source.properties"
printf 'ro.build.version.sdk=23\nro.build.version.release=6.0\nro.build.version.codename=REL\n' > "$platform/build.prop"
printf 'Pkg.Revision=26.0.2\n' > "$sdk/build-tools/26.0.2/source.properties"
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
classes=$(mktemp -d)
jimage extract --dir "$classes" --include 'regex:/java.base/java/.*' "$java_home/lib/modules"
jar cf "$platform/android.jar" -C "$classes/java.base" java
rm -rf "$classes"
