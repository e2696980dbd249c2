#!/usr/bin/env bash
# Build step run by pom.xml (generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes into target/classes, makes their resources readable by Debian's aapt v1, then
# has aapt make the R classes and the resource APK, and writes the config that Robolectric reads.
# Argument: framework-res.apk for aapt's -I.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
out=$PWD/target
rm -rf "$out/aar-unpacked" "$out/generated-sources/r"
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"

# The app's other R packages, then each library package whose AAR declares resources.
packages=app:app.common:com.cydaren.ads:com.github.omadahealth.lollipin.lib
resdirs=()
for aar in $(ls "$out"/aar/*.aar | sort); do
    dir=$out/aar-unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
    done
    [ -d "$dir/res" ] || continue
    # aapt v1 reads neither <id name=>, @id/ references to ids not yet declared, nor formats on
    # android: attributes, all of which aapt2 allows.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"/\1/g' \
        -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    resdirs+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages=$packages:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
    fi
done

aapt package -f -m --auto-add-overlay -I "$framework" -M src/main/AndroidManifest.xml \
    -S src/main/res -S stubs/res "${resdirs[@]}" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$packages"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.cydaren.incometax
EOF
