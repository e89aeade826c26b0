// Writes the Quran data assets from the npm packages quran-json (verse text, chapter names) and
// quran-meta (page, juz, chapter start and count, Meccan or Medinan), and the minimal study PDFs.
// Usage: node tools/generate.mjs <assets dir>. Every file here comes from one page layout: a
// page's words in verse order, spread evenly over its 15 lines, right to left, in source units
// (1260 wide, 15 lines of 140).
import fs from 'node:fs';
import path from 'node:path';
import { createRequire } from 'node:module';
import * as meta from 'quran-meta/hafs';

const out = process.argv[2];
const quran = createRequire(import.meta.url)('quran-json/dist/quran.json');
const WIDTH = 1260, LINE = 140, LINES = 15;
const write = (name, data) => {
  fs.mkdirSync(path.dirname(path.join(out, name)), { recursive: true });
  fs.writeFileSync(path.join(out, name), data);
};

const chapters = [], verses = [];
for (const surah of quran) {
  const info = meta.getSurahMeta(surah.id);
  chapters.push({ id: surah.id, count: info.ayahCount, start: info.firstAyahId,
    page: meta.findPagebyAyahId(info.firstAyahId), name: surah.name,
    place: info.isMeccan ? 'Meccan' : 'Medinan' });
  for (const verse of surah.verses) {
    const id = info.firstAyahId + verse.id - 1;
    verses.push({ id, s: surah.id, a: verse.id, p: meta.findPagebyAyahId(id), j: meta.findJuzByAyahId(id),
      text: verse.text.trim(), words: verse.text.trim().split(/\s+/) });
  }
}
if (verses.length !== 6236 || chapters.length !== 114) throw new Error('unexpected Quran size');

// Placeholder translations: no registry serves the Persian ones, so each names its translation
// and the verse.
const placeholder = (name, v) => `ترجمهٔ ${name} (متن جایگزین)، سورهٔ ${v.s} آیهٔ ${v.a}`;
write('quran.json', JSON.stringify({ chapters, verses: verses.map(v => ({ id: v.id, s: v.s, a: v.a,
  p: v.p, j: v.j, fa: placeholder('فولادوند', v), m: placeholder('مکارم شیرازی', v) })) }));
write('quran-uthmani.txt', '# Verse text from the npm package quran-json, one verse a line in id order\n'
  + verses.map(v => v.text).join('\n') + '\n');
write('translations-extra.json', JSON.stringify([['fa.ansarian', 'انصاریان'], ['fa.ghomshei', 'الهی قمشه‌ای'],
  ['fa.ayati', 'آیتی'], ['fa.bahrampour', 'بهرام‌پور']].map(([id, name]) =>
  ({ id, verses: verses.map(v => placeholder(name, v)) }))));

// The layout: word boxes per page.
const boxes = new Map();
for (let page = 1; page <= 604; page++) {
  const words = [];
  for (const v of verses) if (v.p === page) v.words.forEach((w, i) => words.push({ v, word: i + 1 }));
  const perLine = Math.ceil(words.length / LINES), slot = WIDTH / perLine;
  words.forEach((item, i) => {
    const line = Math.floor(i / perLine), column = i % perLine;
    const right = Math.round(WIDTH - column * slot);
    item.line = line + 1;
    item.rect = [Math.round(right - slot) + 4, line * LINE + 10, right - 4, line * LINE + 130];
    boxes.set(`${item.v.id}:${item.word}`, item);
  });
}

// madani/verses.bin: one glyph per word, its first letter, plus the end-of-verse mark.
const bin = [];
const u16 = n => bin.push((n >> 8) & 255, n & 255);
const glyph = (page, text, kind, x, y) => { u16(page); u16(text.charCodeAt(0)); bin.push(kind); u16(x); u16(y); };
const letter = word => (word.match(/\p{L}/u) || [word])[0];
u16(0x4d44); u16(0x4e33); u16(6236);
for (const v of verses) {
  const chapter = chapters[v.s - 1];
  const opening = v.a === 1 ? [letter(chapter.name)].concat(v.s === 1 || v.s === 9 ? []
    : ['ب', 'ا', 'ا', 'ا']) : [];
  u16(v.s); u16(v.a); u16(opening.length); u16(v.words.length + 1);
  for (const text of opening) glyph(0, text, 0, 0, 0);
  v.words.forEach((w, i) => {
    const r = boxes.get(`${v.id}:${i + 1}`).rect;
    glyph(v.p, letter(w), 1, (r[0] + r[2]) >> 1, (r[1] + r[3]) >> 1);
  });
  const last = boxes.get(`${v.id}:${v.words.length}`).rect;
  glyph(v.p, '\u06DD', 3, (last[0] + last[2]) >> 1, (last[1] + last[3]) >> 1);
}
write('madani/verses.bin', Buffer.from(bin));

// mushaf-verses.json: one row per verse per line it covers; mushaf-training.bin: one per word.
const regions = [], training = [];
for (const item of [...boxes.values()].sort((a, b) => a.v.p - b.v.p || a.v.id - b.v.id || a.word - b.word)) {
  const last = regions[regions.length - 1], r = item.rect;
  if (last && last[1] === item.v.s && last[2] === item.v.a && last.line === item.line) {
    last[4] = Math.min(last[4], r[0]); last[6] = Math.max(last[6], r[2]);
  } else regions.push(Object.assign([item.v.p, item.v.s, item.v.a, 0, r[0], r[1], r[2], r[3]], { line: item.line }));
  training.push(item.v.p, item.line, item.v.s, item.v.a, item.word, item.v.words.length, ...r);
}
write('mushaf-verses.json', JSON.stringify(regions));
const train = Buffer.alloc(8 + training.length * 2);
train.writeInt32BE(1297371697, 0); train.writeInt32BE(training.length / 10, 4);
training.forEach((n, i) => train.writeUInt16BE(n, 8 + i * 2));
write('mushaf-training.bin', train);

// Minimal valid PDFs of blank pages, with the page counts the study catalog uses.
const pdf = pages => {
  const objects = ['<< /Type /Catalog /Pages 2 0 R >>',
    `<< /Type /Pages /Kids [${Array.from({ length: pages }, (_, i) => `${i + 3} 0 R`).join(' ')}] /Count ${pages} >>`];
  for (let i = 0; i < pages; i++) objects.push('<< /Type /Page /Parent 2 0 R /MediaBox [0 0 420 595] >>');
  let body = '%PDF-1.4\n';
  const offsets = objects.map((object, i) => { const at = body.length; body += `${i + 1} 0 obj\n${object}\nendobj\n`; return at; });
  const xref = body.length;
  body += `xref\n0 ${objects.length + 1}\n0000000000 65535 f \n`
    + offsets.map(o => `${String(o).padStart(10, '0')} 00000 n \n`).join('')
    + `trailer\n<< /Size ${objects.length + 1} /Root 1 0 R >>\nstartxref\n${xref}\n%%EOF\n`;
  return body;
};
for (const [name, pages] of Object.entries({ 'book.pdf': 22, 'complete.pdf': 92, 'cover-persian.pdf': 2,
  'index-persian.pdf': 3, 'codes.pdf': 6 })) write('study/' + name, pdf(pages));

if (process.argv[3]) for (const key of process.argv.slice(3)) console.log(key, JSON.stringify(boxes.get(key) && boxes.get(key).rect), boxes.get(key) && boxes.get(key).v.p);
