#!/usr/bin/env bash
# Run by the Maven build (generate-sources), from the project's root, with the JDK's home as $1.
# Maven puts no AAR on a class path: each AAR listed in target/aars.txt is unpacked, its classes go
# to target/classes, and Debian's aapt makes the R classes and the resource apk that Robolectric
# reads (example/AndroidManifest.xml with example/assets). gcc builds the engine stand-in in stubs/.
set -euo pipefail
out=target/android
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/classes target/generated-sources/r target/native
res=()
packages=()
for aar in $(tr ':' ' ' < target/aars.txt); do
    dir="$out/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d target/classes
    if [ -d "$dir/res" ]; then
        # aapt 1 rejects <id name="..."/>
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M example/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A example/assets \
    -F target/resources.ap_ -J target/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
"$1/bin/javac" -nowarn -d target/classes $(find target/generated-sources/r -name '*.java')
gcc -shared -fPIC -I"$1/include" -I"$1/include/linux" stubs/ggengine.c -o target/native/libggengine.so
