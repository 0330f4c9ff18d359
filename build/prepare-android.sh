#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml). Makes the AAR dependencies usable without the
# Android Gradle plugin:
#  1. each AAR's classes.jar (and libs/*.jar) is unpacked into target/classes;
#  2. each AAR's res is copied and rewritten where aapt 10 rejects newer syntax;
#  3. aapt links the app's res over all library res into target/resources.ap_ (read by
#     Robolectric) and writes the app's R (constant ids) to target/generated-sources/r;
#  4. every library package gets a small R whose nested classes extend the app's, so library
#     code finds its resources under its own package.
# Needs aapt, unzip and /usr/share/android-framework-res (Debian packages; .ci/run installs them).
set -euo pipefail

target=$1
work=$target/android
gen=$target/generated-sources/r
classes=$target/classes
manifest=src/main/AndroidManifest.xml
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$classes"

# aapt 10 knows API 29 and the old resource syntax; fix a library's res copy in place.
rewrite_res() {
    local res=$1 d v
    for d in "$res"/*/; do
        v=$(basename "$d" | grep -o -- '-v[0-9][0-9]*$' | cut -c3- || true)
        if [ -n "$v" ] && [ "$v" -gt 29 ]; then rm -rf "$d"; fi
    done
    find "$res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<id name="([^"]*)"[[:space:]]*></id>#<item type="id" name="\1"/>#g' \
        -e '/<attr [^>]*name="android:/s# format="[^"]*"##' \
        -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
    find "$res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
}

res_args=()
lib_packages=()
IFS=: read -r -a aars < "$target/aars.txt" || true  # one line, no newline
for aar in "${aars[@]}"; do
    dir=$work/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
    lib_packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        rewrite_res "$dir/res"
        res_args+=(-S "$dir/res")
    fi
done

rm -f "$classes/module-info.class"  # else javac would take target/classes for a module

aapt package -f -m --auto-add-overlay -M "$manifest" -S src/main/res "${res_args[@]}" \
    -I "$framework" -J "$gen" -F "$target/resources.ap_"

app_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)
app_r=$gen/${app_package//.//}/R.java
sed -i 's/public static final class /public static class /' "$app_r"
kinds=$(sed -n 's/^ *public static class \([a-z]*\) {.*/\1/p' "$app_r")
for pkg in $(printf '%s\n' "${lib_packages[@]}" | sort -u); do
    [ "$pkg" = "$app_package" ] && continue
    mkdir -p "$gen/${pkg//.//}"
    {
        echo "package $pkg;"
        echo "/** The library's view of the app's R (written by build/prepare-android.sh). */"
        echo "public final class R {"
        for kind in $kinds; do
            echo "    public static class $kind extends $app_package.R.$kind {}"
        done
        echo "}"
    } > "$gen/${pkg//.//}/R.java"
done
