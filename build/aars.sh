#!/usr/bin/env bash
# Run by Maven in generate-sources, after copy-dependencies: unpacks each AAR's classes into
# target/classes (test-only AARs into target/test-classes) and compiles the app's resources with
# every AAR's resources into R.java and target/resources.ap_ (read by Robolectric).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/aar-res
res=(-S src/main/res)
packages=()
for aar in $t/aars/main/*.aar $t/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    dest=$t/classes
    case "$aar" in
        $t/aars/test/*) [ -e "$t/aars/main/$name.aar" ] && continue; dest=$t/test-classes ;;
    esac
    dir=$t/aar-res/$name
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    if [ "$dest" = $t/classes ]; then
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
