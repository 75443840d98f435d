#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of the AARs that maven-dependency-plugin
# copied onto the class path, links the app's and the AARs' resources with aapt into R.java and
# target/resources.ap_, and tells Robolectric where the manifest and that apk are.
set -eu
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar-x

extract() { # extract <aar> <classes dir>: unpacks the AAR and its jars, prints its res/ and package
    local x=$T/aar-x/$(basename "$1" .aar) jar
    rm -rf "$x" && unzip -q -o "$1" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    [ -d "$x/res" ] && echo "-S $x/res"
    echo "pkg $(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | cut -d'"' -f2)"
}

res=() pkgs=()
for aar in $T/aar/*.aar; do
    while read -r kind value; do
        if [ "$kind" = "-S" ]; then res+=(-S "$value"); else pkgs+=("$value"); fi
    done < <(extract "$aar" $T/classes)
done
for aar in $T/test-aar/*.aar; do extract "$aar" $T/test-classes > /dev/null; done

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx com.garnovex.sketchbook | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    --extra-packages "$extra" -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.garnovex.sketchbook
PROPS
