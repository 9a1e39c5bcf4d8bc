-- Tables of one day (20261201): the documents, and the attributes that the outputters write.
-- Load it into each database: host-1 and host-2 hold the same tables.
create table document20261201 (
  id int not null auto_increment primary key,
  url varchar(1024) not null,
  title text,
  body mediumtext,
  date datetime not null,
  authorid varchar(255),
  urlhash binary(16) not null,
  key (urlhash)
) default charset = utf8mb4;

create table attribute20261201 (
  rawdocid int not null,
  attributeId int not null,
  value text,
  unique key (rawdocid, attributeId)
) default charset = utf8mb4;
