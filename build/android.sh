#!/usr/bin/env bash
# Puts the androidx AARs' classes on the class paths and makes R and the resource apk with aapt v1.
# Called by Maven in generate-sources: android.sh <project dir> <target dir>.
set -euo pipefail
base=$1
target=$2
out=$target/android
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/aars" "$out/r" "$target/classes" "$target/test-classes"

# A list file is ':'-separated with no trailing newline.
paths() { tr ':' '\n' < "$1" | grep -v '^$' || true; }

unpack() { # aar, class dir
    local aar=$1 dir=$out/aars/$(basename "$1" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -d "$dir/res" ]; then
            # aapt v1 reads neither <id name="x"/> nor a format on android: attributes in a styleable.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' \
                -e 's/(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"/\1/g' \
                -e 's/<attr format="[^"]*"[[:space:]]+(name="android:)/<attr \1/g' {} +
        fi
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true
    done
    return 0
}

compile_aars=$(paths "$out/aars-compile.txt")
res_args=()
packages=()
for aar in $compile_aars; do
    unpack "$aar" "$target/classes"
    dir=$out/aars/$(basename "$aar" .aar)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for aar in $(paths "$out/aars-test.txt"); do
    case " $compile_aars " in *" $aar "*) ;; *) unpack "$aar" "$target/test-classes" ;; esac
done

cp "$base/src/main/AndroidManifest.xml" "$out/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$out/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" -J "$out/r" --extra-packages "$extra" \
    -F "$out/resources.ap_"
