#!/usr/bin/env python3
"""Copies the source files that the build lists name into a fresh folder.

usage: buildlist.py SRC_ROOT DEST LIST...
Each line of a list is a path relative to SRC_ROOT: a file, `dir/` (the .java and .kt files directly in it) or
`dir/**` (all below it). `-path` takes a file back out. Blank lines and lines starting with # are skipped.
"""
import os, shutil, sys

def listed(root, lists):
    chosen, dropped = set(), set()
    for name in lists:
        for line in open(name, encoding='utf-8'):
            line = line.split('#', 1)[0].strip()
            if not line:
                continue
            target = dropped if line.startswith('-') else chosen
            line = line.lstrip('-').strip()
            path = os.path.join(root, line.rstrip('*').rstrip('/'))
            if line.endswith('/**'):
                for d, _, files in os.walk(path):
                    target.update(os.path.join(d, f) for f in files if f.endswith(('.java', '.kt')))
            elif line.endswith('/'):
                target.update(os.path.join(path, f) for f in os.listdir(path) if f.endswith(('.java', '.kt')))
            elif os.path.isfile(path):
                target.add(path)
            else:
                sys.exit(f'{name}: no such file or folder: {line}')
    return sorted(chosen - dropped)

def main():
    root, dest, lists = sys.argv[1], sys.argv[2], sys.argv[3:]
    shutil.rmtree(dest, ignore_errors=True)
    files = listed(root, lists)
    for path in files:
        out = os.path.join(dest, os.path.relpath(path, root))
        os.makedirs(os.path.dirname(out), exist_ok=True)
        shutil.copy2(path, out)
    os.makedirs(dest, exist_ok=True)
    print(f'buildlist: {len(files)} files')

if __name__ == '__main__':
    main()
