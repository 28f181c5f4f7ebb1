#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies put in target/aars: their classes go into this module's
# classes, their resources go with the app's through Debian's aapt, which writes every package's
# R, the resource package and the config that tells Robolectric where to find them.
set -euo pipefail
app=$(cd .. && pwd)/src/main
out=$PWD/target
mkdir -p "$out/aar" "$out/classes/com/android/tools" "$out/generated-sources/aapt"
resources=() packages=()
for aar in "$out"/aars/*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$out/classes"
    # Debian's framework-res.apk lacks the API 31 attributes that core-splashscreen's values-v31 uses.
    rm -rf "$dir/res/values-v31"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    if [ -d "$dir/res" ]; then
        # Debian's aapt (Android 10) reads ids only as items.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's/<id name=\("[^"]*"\)/<item type="id" name=\1/' {} +
        resources+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay -M "$app/AndroidManifest.xml" -S "$app/res" "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$out/generated-sources/aapt" -F "$out/classes/resources.ap_"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$out/classes/resources.ap_
android_merged_manifest=$app/AndroidManifest.xml
android_custom_package=com.renbeto.customer
PROPERTIES
