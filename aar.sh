#!/bin/sh
# Makes the AAR dependencies usable without Gradle or the Android SDK. Run by exec-maven-plugin
# in generate-sources as: aar.sh <basedir> <build dir> <main AAR list> <test AAR list>
# (the lists are ':'-separated paths written by dependency:build-classpath -DincludeTypes=aar).
#  1. unzips each AAR into target/aar/<name>/ and its classes.jar + libs/*.jar into
#     target/classes (main AARs) or target/test-classes (test AARs: androidx.test monitor etc.);
#  2. runs Debian's aapt once: app res + every main AAR's res, against framework-res.apk (API 29),
#     -> R.java for the app and each library package, and target/resources.ap_;
#  3. writes com/android/tools/test_config.properties for Robolectric (binary resources mode).
set -eu
base=$1 out=$2 mainlist=$3 testlist=$4
fw=/usr/share/android-framework-res/framework-res.apk   # Debian package android-framework-res

rm -rf "$out/aar" "$out/generated-sources/aapt"
mkdir -p "$out/aar" "$out/generated-sources/aapt" "$out/classes" "$out/test-classes/com/android/tools"

explode() { # $1 AAR file, $2 where its jars go; sets $d to the unpacked AAR
    d=$out/aar/$(basename "$1" .aar)
    unzip -q -o "$1" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
}

IFS=:
for aar in $(cat "$testlist"); do explode "$aar" "$out/test-classes"; done

set -- -S "$base/src/main/res"   # first -S wins; then AARs in Maven order (dependents first)
pkgs=
for aar in $(cat "$mainlist"); do
    explode "$aar" "$out/classes"
    if [ -d "$d/res" ]; then
        # aapt2-era syntax that aapt v1 rejects: <id name=".."/> (lifecycle 2.3, savedstate 1.1), and
        # format= on a framework attr inside a declare-styleable (constraintlayout 2.0: android:alpha)
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
            -e 's#</id>#</item>#g' -e 's/<attr format="[^"]*" name="android:\([^"]*\)"/<attr name="android:\1"/g' {} +
        set -- "$@" -S "$d/res"
    fi
    if [ -s "$d/R.txt" ]; then   # the library's code reads its own R class
        p=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
        pkgs=$pkgs${pkgs:+:}$p
    fi
done
unset IFS

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "$@" -I "$fw" \
    --extra-packages "$pkgs" -J "$out/generated-sources/aapt" -F "$out/resources.ap_"

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$base/src/main/AndroidManifest.xml" "$out/resources.ap_" \
    > "$out/test-classes/com/android/tools/test_config.properties"
