-- Sample documents of 20261201: 300 in host-1 (zensazo1), and in host-2 (zensazo2), under other
-- ids, those whose urlhash DBResultOutputter.getHostId sends there (bit 0x40 of the first byte).
insert into zensazo1.document20261201 (url, title, body, date, authorid, urlhash)
with recursive seq (n) as (select 1 union all select n + 1 from seq where n < 300)
select concat('http://blog.example.com/', n), concat('記事 ', n), repeat('本文です。', n % 7 + 1),
  '2026-12-01 00:00:00' + interval n minute, concat('blog:author', n % 5),
  unhex(md5(concat('http://blog.example.com/', n)))
from seq;

insert into zensazo2.document20261201 (id, url, title, body, date, authorid, urlhash)
select id + 1000, url, title, body, date, authorid, urlhash
from zensazo1.document20261201 where ascii(urlhash) & 0x40;
