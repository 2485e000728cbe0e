#!/usr/bin/env bash
# Puts the AARs that Maven copied onto the class paths and makes R and the resource package with
# Debian's aapt (Maven itself puts no AAR on a class path). Run by Maven in generate-sources.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes" "$t/aar/x" "$t/generated-sources/aapt" "$t/test-config/com/android/tools"
res=(-S "$root/src/main/res")
packages=()
for aar in "$t"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    x=$t/aar/x/$name
    rm -rf "$x" && mkdir -p "$x" && unzip -qo "$aar" -d "$x"
    # AARs that only the tests bring (Robolectric's androidx.test ones) go to the test classes.
    if [[ -f $t/aar/main/$name.aar ]]; then out=$t/classes; else out=$t/test-classes; fi
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        [[ -f $jar ]] && unzip -qo "$jar" -d "$out"
    done
    # The support library AARs give classes only: their resources clash with androidx.
    [[ $name == com.android.support.* ]] && continue
    if [[ -d $x/res ]]; then
        # Debian's aapt rejects the short form <id name="x"/>.
        find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$x/res")
    fi
    if [[ -s $x/R.txt ]]; then
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" \
    "${res[@]}" -I "$framework" --extra-packages "$extra" \
    -J "$t/generated-sources/aapt" -F "$t/resources.ap_"
cat > "$t/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.elvinex.attendance.ucheckplusstud_eulji
PROPS
