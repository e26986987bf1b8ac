#!/usr/bin/env bash
# Maven AAR'ları sınıf yoluna koyamaz: bu betik her AAR'ı açar, classes.jar ve libs/*.jar içeriğini
# target/classes'a (yalnız testte kullanılanları target/test-classes'a) çıkarır, uygulamanın
# kaynaklarını AAR kaynaklarıyla birlikte aapt ile target/resources.ap_ olarak paketler, kitaplıkların
# R sınıflarını üretir ve Robolectric'in okuduğu test_config.properties dosyasını yazar.
# Kullanım (Maven çağırır): bash build/aar.sh <ana AAR listesi> <test AAR listesi> <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")/.."
kok=$PWD
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
kaynaklar=(-S src/main/res)
paketler=()
n=0
ac() { # $1 = AAR, $2 = sınıfların çıkacağı klasör
    n=$((n + 1))
    local d="$t/aar/$n"
    unzip -q -o "$1" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d "$2"
    done
    [ -d "$d/res" ] && kaynaklar+=(-S "$d/res")
    local p
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    if [ -s "$d/R.txt" ] && [ -n "$p" ] && [ "$p" != androidx.fragment ]; then paketler+=("$p"); fi
    return 0
}
IFS=: read -r -a ana < "$1" || true
IFS=: read -r -a test < "$2" || true
for a in "${ana[@]}"; do [ -n "$a" ] && ac "$a" "$t/classes"; done
for a in "${test[@]}"; do [ -n "$a" ] && ac "$a" "$t/test-classes"; done
ekstra=$(IFS=:; echo "${paketler[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${kaynaklar[@]}" -I "$3" \
    -F "$t/resources.ap_" -J "$t/generated-sources/r" --extra-packages "$ekstra"
# Uygulamanın R sınıfı depodaki src/main/java/com/example/sirrusgarson/R.java'dır.
rm -f "$t/generated-sources/r/com/example/sirrusgarson/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$kok/src/main/AndroidManifest.xml
android_resource_apk=$kok/$t/resources.ap_
android_custom_package=com.example.sirrusgarson
EOT
